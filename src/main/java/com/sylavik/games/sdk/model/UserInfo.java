/*
 * Holds a player's nickname and avatar id as plain public fields.
 */
package com.sylavik.games.sdk.model;

public class UserInfo {
    public String nickname;
    public int avatarId;
}
