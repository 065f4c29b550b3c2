/*
 * Describes one in-game purchase request: the store product, plus the game's order, server, role
 * and extra data. All of it is fixed at construction and read by the order and payment code.
 */
package com.sylavik.games.sdk.bean;

public class OrderInfo {
    private String productId;
    private String gameOrderId;
    /**
     * An int; requestOrder sends it to the server as its decimal string.
     */
    private int gameServerId;
    private String gameRoleId;
    private String extra;

    public OrderInfo(String productId, String gameOrderId, int gameServerId, String gameRoleId, String extra) {
        this.productId = productId;
        this.gameOrderId = gameOrderId;
        this.gameServerId = gameServerId;
        this.gameRoleId = gameRoleId;
        this.extra = extra;
    }

    public String getProductId() {
        return productId;
    }

    public String getGameOrderId() {
        return gameOrderId;
    }

    public int getGameServerId() {
        return gameServerId;
    }

    public String getGameRoleId() {
        return gameRoleId;
    }

    public String getExtra() {
        return extra;
    }
}
