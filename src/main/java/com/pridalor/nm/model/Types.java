/*
 * Groups the app's enums. Three of them carry a fixed int or string value set in their
 * constructors. AlertStatusType's constant names match the "UNREAD" and "READ" status strings of
 * alerts.
 */
package com.pridalor.nm.model;

public class Types {

    public enum RoleType {
        NONE(0), DISTRIBUTOR(1);

        private final int value;

        RoleType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Maps an int back by scanning every constant. An unknown value, such as 5, falls back to
         * NONE instead of failing.
         */
        public static RoleType fromValue(int value) {
            for (RoleType type : values()) {
                if (type.value == value) return type;
            }
            return NONE;
        }
    }

    public enum SendType {
        EVENT(1);

        private final int value;

        SendType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum AlertStatusType {
        UNREAD, READ
    }

    public enum YouTubePlayerType {
        YOUTUBE_PLAYER_API("YOUTUBE_PLAYER_API"), YOUTUBE_PLAYER_INT_HTML("YOUTUBE_PLAYER_INT_HTML");

        private final String string;

        YouTubePlayerType(String string) {
            this.string = string;
        }

        public String getString() {
            return string;
        }
    }
}
