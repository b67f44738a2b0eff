package com.zallador.is.alert;

/**
 * The channels that server alerts are raised on, each with its numeric id, and their severities.
 */
public final class AlertConstants {

    private AlertConstants() {
    }

    public enum Channel {
        Authentication(1),
        AccountLocking(2),
        MasterPassword(3),
        PasswordManagement(4),
        PackageManagement(5),
        MeteringLog(6);

        private final int id;

        Channel(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    public enum Severity {
        Information,
        Warning,
        Error,
        Critical
    }
}
