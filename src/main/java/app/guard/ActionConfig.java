package app.guard;

public final class ActionConfig {

    /**
     * One action per detected type; NORMAL has no field of its own.
     */
    public record ActionSet(
            Action vpnAction,
            Action proxyAction,
            Action torAction,
            Action suspiciousAction,
            Action unknownAction) {
    }
}
