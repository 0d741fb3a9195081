/*
 * Starts the plugin through Host on a temporary data folder and types console lines the way a
 * person would. join <name> <ip> connects a player, as <name> runs a command as that player, papi
 * expands placeholders and tab asks for completions. Each test then checks the printed transcript,
 * files left in the data folder, or rows in the SQLite table. Host.await polls for lines that
 * background work prints later, such as alerts, saves and Tor list refreshes.
 */
package app.guard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test a job of shared/JOBS.md, typed into the stand-in server as a person would. */
class JobsTest {
    /**
     * Each test method gets a fresh folder, so files from one test never reach another. Tests that
     * start Host twice in one method reuse the folder to check what survives a restart.
     */
    @TempDir
    Path data;

    @Test
    void startWritesFilesRegistersEverythingAndStopDrainsWhitelistWrites() throws Exception {
        // The first start writes the default config and module files into the empty folder.
        try (Host host = new Host(this.data)) {
            for (String file : List.of("config.yml", "messages.yml", "modules/discord.yml", "modules/cellular.yml", "modules/punishments.yml")) {
                assertTrue(Files.isRegularFile(this.data.resolve(file)), file);
            }
            // The default service data yields a 12-node Tor list.
            host.await("Lista de salidas Tor actualizada: 12 nodos.");
            String out = host.type("papi %zguard_edition%", "join Vic 198.51.100.20", "zguard whitelist add 203.0.113.5");
            assertTrue(out.contains("ZGuard Free v1.0.0 habilitado correctamente"));
            assertTrue(out.contains("[PAPI] FREE"));
            assertTrue(out.contains("Vic expulsado"));
        }
        // The file is read after the server has stopped, with no wait, so stopping has to complete
        // the queued whitelist save first.
        assertTrue(Files.readString(this.data.resolve("whitelist.yml")).contains("203.0.113.5"));
    }

    @Test
    void floodFromOneAddressIsKickedAndAlerted() throws Exception {
        try (Host host = new Host(this.data)) {
            // Six quick joins come from one address: the fifth still gets in, and the sixth is
            // kicked as a flood.
            for (int i = 1; i <= 6; i++) {
                host.type("join F" + i + " 203.0.113.77");
            }
            assertTrue(host.output().contains("F5 ha entrado al servidor."));
            assertTrue(host.output().contains("F6 expulsado: [ZGuard] Demasiadas conexiones seguidas."));
            // The alert comes from background work, hence await, and shows the address masked to
            // 203.0.113.*.
            host.await("[Difusión zguard.alerts] [ZGuard] Flood de conexiones mitigado desde 203.0.113.*");
        }
    }

    @Test
    void whitelistedAndLocalAddressesGoUnchecked() throws Exception {
        try (Host host = new Host(this.data)) {
            host.type("zguard whitelist add 198.51.100.20");
            String out = host.type("join Vic 198.51.100.20", "join Loc 192.168.1.5", "papi %zguard_analyzed%");
            assertTrue(out.contains("Vic ha entrado al servidor."));
            assertTrue(out.contains("Loc ha entrado al servidor."));
            assertTrue(out.contains("[PAPI] 0"));
        }
    }

    @Test
    void carrierPolicyKicksListedHostingAndUnlistedMobile() throws Exception {
        try (Host host = new Host(this.data)) {
            // Hosting on a listed carrier is kicked even while the cellular module is still off.
            assertTrue(host.type("join Ovh 198.51.100.40").contains("Ovh expulsado: [ZGuard] Conexión bloqueada: Operadora Bloqueada (OVH SAS)."));
            host.edit("modules/cellular.yml", "enabled: false", "enabled: true");
            // With the cellular module on, a listed mobile carrier joins and an unlisted one is
            // kicked. A name beginning with a dot still joins from that same address.
            String out = host.type("zguard reload", "join Voda 203.0.113.50", "join Mob 203.0.113.60", "join .Pocket 203.0.113.60");
            assertTrue(out.contains("Voda ha entrado al servidor."));
            assertTrue(out.contains("Mob expulsado: [ZGuard] Conexión bloqueada: Datos Móviles / Hotspot (Example Mobile Net)."));
            assertTrue(out.contains(".Pocket ha entrado al servidor."));
        }
    }

    @Test
    void detectionKicksAlertsOrAllows() throws Exception {
        try (Host host = new Host(this.data)) {
            // At BALANCED the VPN address is kicked, the clean one joins, and the address scoring
            // 50 joins without a suspicious warning.
            String out = host.type("join Vic 198.51.100.20", "join Alex 203.0.113.10", "join Cloud 198.51.100.50");
            assertTrue(out.contains("[Consola] [BLOCK] VPN Detected 198.51.100.* (Vic)"));
            assertTrue(out.contains("Vic expulsado: [ZGuard] Conexión bloqueada: VPN detectada."));
            assertTrue(out.contains("Alex ha entrado al servidor."));
            assertFalse(out.contains("Suspicious IP"));
            // The alert shows the masked address and the risk of 85 that a lone VPN flag scores.
            host.await("[Difusión zguard.alerts] [ZGuard] Vic (198.51.100.*): VPN detectada (riesgo 85/100)");
            host.edit("config.yml", "security-level: BALANCED", "security-level: STRICT");
            // At STRICT the same risk-50 address prints a WARN line and an alert but is still let
            // in.
            out = host.type("zguard reload", "join Cloud2 198.51.100.50");
            assertTrue(out.contains("[Consola] [WARN] Suspicious IP 198.51.100.* (Cloud2)"));
            assertTrue(out.contains("Cloud2 ha entrado al servidor."));
            host.await("Cloud2 (198.51.100.*): IP sospechosa (riesgo 50/100)");
        }
    }

    @Test
    void kicksAndAlertsFromDetectionAreRecorded() throws Exception {
        try (Host host = new Host(this.data)) {
            // Moves vpn from KICK to ALERT: the first edit adds the new line after suspicious, and
            // the second deletes the old one.
            host.edit("config.yml", "suspicious: ALERT", "suspicious: ALERT\n  vpn: ALERT");
            host.edit("config.yml", "  vpn: KICK\n", "");
            // A VPN alert, a Tor kick and a clean join; only the first two should leave rows.
            host.type("zguard reload", "join Vic 198.51.100.20", "join Tor 192.0.2.5", "join Alex 203.0.113.10");
        }
        List<String> rows = new ArrayList<>();
        // Opened after the server stopped, as a separate connection to the same file.
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + this.data.resolve("detections.db"));
                ResultSet result = db.createStatement().executeQuery("SELECT player, ip, country, isp, type, score, action FROM detections ORDER BY id")) {
            while (result.next()) {
                rows.add(String.join("|", result.getString(1), result.getString(2), result.getString(3), result.getString(4),
                        result.getString(5), result.getString(6), result.getString(7)));
            }
        }
        // Rows hold the masked address, and id order matches the join order.
        assertEquals(List.of("Vic|198.51.100.*|Netherlands|Example VPN Networks|VPN|85|ALERT",
                "Tor|192.0.2.*|Germany|Tor Exit Example|TOR|100|KICK"), rows);
    }

    @Test
    void providerPastItsLimitCountsAsUnanswered() throws Exception {
        try (Host host = new Host(this.data)) {
            // Allows one request a minute, and debug lines report how many providers went
            // unanswered.
            host.edit("config.yml", "max-per-minute: 40", "max-per-minute: 1");
            host.edit("config.yml", "debug: false", "debug: true");
            // The first join uses the only grant. The second finds one provider past its limit,
            // which counts as unanswered and still ends NORMAL.
            String out = host.type("zguard reload", "join A 203.0.113.10", "join B 203.0.113.11");
            assertTrue(out.contains("NORMAL (0), proveedores sin respuesta: 0"));
            assertTrue(out.contains("NORMAL (0), proveedores sin respuesta: 1"));
        }
    }

    @Test
    void torExitListIsDownloadedSavedAndReadBackWhenADownloadIsRefused() throws Exception {
        try (Host host = new Host(this.data)) {
            host.await("Lista de salidas Tor actualizada: 12 nodos.");
            // The downloaded list is saved one address per line under data/tor-exits.txt.
            assertEquals(12, Files.readAllLines(this.data.resolve("data/tor-exits.txt")).size());
            assertTrue(host.type("join T 192.0.2.5").contains("T expulsado: [ZGuard] Conexión bloqueada: Tor detectado."));
        }
        // A list of 3 nodes is refused; the one saved on disk stays in use.
        Path csv = this.data.resolve("few.csv");
        // Only three Tor rows, so the next download has too few nodes.
        Files.writeString(csv, "192.0.2.1,Tor,Germany,DE,yes,TOR,100,yes,no\n192.0.2.2,Tor,Germany,DE,yes,TOR,100,yes,no\n"
                + "192.0.2.3,Tor,Germany,DE,yes,TOR,100,yes,no\n");
        // Ten addresses replace the saved list before the restart, so a kick at .205 shows the
        // disk copy was read after the refusal.
        Files.writeString(this.data.resolve("data/tor-exits.txt"), "198.51.100.201\n198.51.100.202\n198.51.100.203\n198.51.100.204\n"
                + "198.51.100.205\n198.51.100.206\n198.51.100.207\n198.51.100.208\n198.51.100.209\n198.51.100.210\n");
        // Service answers are shared across the JVM, so finally restores the default data for the
        // other tests.
        Host.startServices(csv);
        try (Host host = new Host(this.data)) {
            host.await("No se pudo actualizar la lista de salidas Tor: la lista de Tor descargada no es válida");
            assertTrue(host.type("join X 198.51.100.205").contains("X expulsado: [ZGuard] Conexión bloqueada: Tor detectado."));
        } finally {
            Host.startServices(null);
        }
    }

    @Test
    void infoShowsVersionStateLevelProvidersCacheAndWhitelist() throws Exception {
        try (Host host = new Host(this.data)) {
            host.type("join Alex 203.0.113.10", "zguard whitelist add 203.0.113.5");
            // Waits for the add to be confirmed before reading the summary.
            host.await("añadida");
            String out = host.type("zguard");
            assertTrue(out.contains("[Consola] ═══ ZGUARD FREE v1.0.0 ═══"));
            assertTrue(out.contains("Estado de protección: ACTIVA"));
            assertTrue(out.contains("Nivel de seguridad: BALANCED"));
            // Three providers are on by default, and the one earlier join left one cached address.
            assertTrue(out.contains("Proveedores activos: 3 | IPs en caché: 1"));
            assertTrue(out.contains("Whitelist local: 1/5 IPs"));
        }
    }

    @Test
    void reloadReadsFilesAgainAndReplacesTheEngine() throws Exception {
        try (Host host = new Host(this.data)) {
            host.type("join Alex 203.0.113.10");
            host.edit("config.yml", "security-level: BALANCED", "security-level: LOW");
            host.edit("config.yml", "  tor-exit-list:\n    enabled: true", "  tor-exit-list:\n    enabled: false");
            host.edit("messages.yml", "Configuración de ZGuard Free recargada", "Recargado");
            // Reload picks up the edited message, level and provider switch, and the new engine
            // starts with an empty cache.
            String out = host.type("zguard reload", "zguard info");
            assertTrue(out.contains("[Consola] Recargado en "));
            assertTrue(out.contains("Nivel de seguridad: LOW"));
            assertTrue(out.contains("Proveedores activos: 2 | IPs en caché: 0"));
        }
    }

    @Test
    void checkAnswersTypeScoreAndVerdict() throws Exception {
        try (Host host = new Host(this.data)) {
            host.type("join Cloud 198.51.100.50", "zguard check Cloud");
            // Check reports suspicious with risk 50, yet the verdict at BALANCED is clean. The
            // lookup finishes in the background, so the test awaits it.
            host.await("[Consola] Tipo: IP sospechosa | Riesgo: 50/100 | Veredicto: LIMPIO");
            assertTrue(host.output().contains("[Consola] Análisis de Cloud (198.51.100.*)"));
        }
    }

    @Test
    void statsAnswersAndShowsABossBarThatHidesAgain() throws Exception {
        try (Host host = new Host(this.data)) {
            // op gives the player permission; stats then counts two analyzed and one blocked,
            // which is 50.0%.
            String out = host.type("join Vic 198.51.100.20", "join Alex 203.0.113.10", "op Alex", "as Alex zguard stats");
            assertTrue(out.contains("[Barra de jefe de Alex] mostrada: ZGuard Analizadas: 2 Bloqueadas: 1 (50.0%) TPS: 20.00"));
            assertTrue(out.contains("[a Alex] Conexiones analizadas: 2 | Bloqueadas: 1 (50.0%)"));
            assertTrue(out.contains("[a Alex] Rendimiento TPS: 20.00 | Whitelist local: 0/5"));
            // The boss bar hides on its own later, so the test waits for that line.
            host.await("[Barra de jefe de Alex] oculta");
        }
    }

    @Test
    void whitelistKeepsFiveAddressesAcrossRestarts() throws Exception {
        try (Host host = new Host(this.data)) {
            for (int i = 1; i <= 5; i++) {
                // Each add is awaited before the next, so all five are confirmed.
                host.type("zguard whitelist add 203.0.113." + i);
                host.await("IP 203.0.113." + i + " añadida a la whitelist.");
            }
            // A sixth add hits the five-address limit, removing an absent address fails, and
            // removing .2 succeeds.
            String out = host.type("zguard whitelist add 203.0.113.6", "zguard whitelist remove 203.0.113.6", "zguard whitelist remove 203.0.113.2");
            assertTrue(out.contains("[Consola] Límite alcanzado: máximo 5 IPs en la versión Free."));
            assertTrue(out.contains("[Consola] Esa IP no está en la whitelist."));
            host.await("IP 203.0.113.2 eliminada de la whitelist.");
        }
        try (Host host = new Host(this.data)) {
            // After the restart the list is read back from whitelist.yml in insertion order,
            // without .2.
            String out = host.type("zguard whitelist list");
            assertTrue(out.contains("[Consola]   • 203.0.113.1\n[Consola]   • 203.0.113.3\n[Consola]   • 203.0.113.4\n[Consola]   • 203.0.113.5\n"));
        }
    }

    @Test
    void subcommandsCheckPermissionsAndAnswerWrongInput() throws Exception {
        try (Host host = new Host(this.data)) {
            host.type("join Alex 203.0.113.10");
            // A joined player who is not op gets the permission message for every subcommand, as
            // the last printed line.
            for (String command : List.of("zguard", "zguard reload", "zguard check Alex", "zguard stats", "zguard whitelist list")) {
                assertTrue(host.type("as Alex " + command).endsWith("[a Alex] No tienes permiso para usar este comando.\n"), command);
            }
            // From the console each wrong input gets its own message, in order, and a host name is
            // refused as an address.
            String out = host.type("zguard check", "zguard check Nadie", "zguard whitelist add example.com", "zguard whitelist add",
                    "zguard whitelist", "zguard nada");
            assertTrue(out.endsWith("[Consola] Uso: /zguard check <jugador>\n[Consola] Ese jugador no está conectado.\n"
                    + "[Consola] La IP no es válida.\n[Consola] Uso: /zguard whitelist add <ip>\n"
                    + "[Consola] Uso: /zguard whitelist <add|remove|list> [ip]\n[Consola] Uso: /zguard [reload|check|stats|info|whitelist]\n"));
        }
    }

    @Test
    void tabCompletesSubcommandsPlayersActionsAndWhitelistedAddresses() throws Exception {
        try (Host host = new Host(this.data)) {
            host.type("join Alex 203.0.113.10", "join Bea 203.0.113.11", "zguard whitelist add 198.51.100.9");
            host.await("añadida a la whitelist.");
            // Completions filter by prefix, and player names match case-insensitively, so a gives
            // Alex but not Bea. remove offers the whitelisted addresses that start with 19.
            String out = host.type("tab zguard ", "tab zguard w", "tab zguard check a", "tab zguard whitelist ", "tab zguard whitelist remove 19");
            assertTrue(out.endsWith("[Tab] reload, check, stats, info, whitelist\n[Tab] whitelist\n[Tab] Alex\n"
                    + "[Tab] add, remove, list\n[Tab] 198.51.100.9\n"));
        }
    }

    @Test
    void placeholdersAnswerFromThePlugin() throws Exception {
        try (Host host = new Host(this.data)) {
            host.type("join Vic 198.51.100.20", "join Alex 203.0.113.10", "zguard whitelist add 203.0.113.5");
            // One line holds each placeholder, and an unknown one is left as typed.
            String out = host.type("papi %zguard_edition% %zguard_status% %zguard_analyzed% %zguard_blocked% %zguard_block_rate% "
                    + "%zguard_panic% %zguard_tps% %zguard_whitelist_count% %zguard_other%");
            assertTrue(out.contains("[PAPI] FREE PROTEGIDO 2 1 50.0% DESACTIVADO 20.00 1 %zguard_other%"));
        }
    }

    @Test
    void discordGetsEachSwitchedOnAlert() throws Exception {
        // The service log is shared by the JVM and keeps earlier tests' output, so only text past
        // this length is checked.
        int before = Host.SERVICES.toString(StandardCharsets.UTF_8).length();
        try (Host host = new Host(this.data)) {
            host.edit("modules/discord.yml", "enabled: false", "enabled: true");
            host.edit("modules/discord.yml", "webhook-url: \"\"", "webhook-url: \"https://discord.com/api/webhooks/1/test\"");
            // With the mobile switch off, no mobile embed may be sent, even though the other
            // alerts are.
            host.edit("modules/discord.yml", "cellular-blocked: true", "cellular-blocked: false");
            host.type("zguard reload", "join Vic 198.51.100.20", "join Ovh 198.51.100.40");
            for (int i = 1; i <= 6; i++) {
                host.type("join F" + i + " 203.0.113.77");
            }
            // The flood embed is awaited as the last one expected, and the blocked-threat embed
            // before it carries risk 85.
            String sent = host.await("[Discord] Ataque Flood Mitigado").substring(before);
            assertTrue(sent.contains("[Discord] Amenaza Bloqueada > Se ha bloqueado una conexión no autorizada"));
            assertTrue(sent.contains("[Discord]   \ud83d\udcca Riesgo: `85/100`"));
            assertFalse(sent.contains("Conexión Móvil Bloqueada"));
        }
    }

    @Test
    void punishmentSettingsAreReadIntoTheBridge() throws Exception {
        Files.createDirectories(this.data.resolve("modules"));
        // Written before the first start, so the plugin reads these values instead of its
        // defaults.
        Files.writeString(this.data.resolve("modules/punishments.yml"),
                "provider: litebans\nexecute-on-block: true\nlitebans:\n  ban-command: \"tempban {player} 7d\"\n");
        try (Host host = new Host(this.data)) {
            // Read through reflection, comparing the bridge's public fields by name.
            Object bridge = host.plugin.getClass().getMethod("getPunishmentBridge").invoke(host.plugin);
            // The provider name matches case-insensitively, and the kick command keeps its default
            // because the file omits it.
            assertEquals("LITEBANS", String.valueOf(bridge.getClass().getField("provider").get(bridge)));
            assertEquals(true, bridge.getClass().getField("executeOnBlock").get(bridge));
            assertEquals("tempban {player} 7d", bridge.getClass().getField("liteBansBanCommand").get(bridge));
            assertEquals("kick {player} {reason}", bridge.getClass().getField("liteBansKickCommand").get(bridge));
        }
    }
}
