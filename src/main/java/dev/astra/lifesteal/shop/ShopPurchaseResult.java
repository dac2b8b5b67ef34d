package dev.astra.lifesteal.shop;

/**
 * Purchase outcomes; the listener closes or refreshes the shop only on SUCCESS.
 */
public enum ShopPurchaseResult {
    SUCCESS,
    SHOP_DISABLED,
    ENTRY_DISABLED,
    NO_PROFILE,
    ELIMINATED,
    NO_PERMISSION,
    INSUFFICIENT_HEARTS,
    BELOW_SHOP_FLOOR,
    INVALID_ENTRY,
    ALREADY_PURCHASING,
    COMMAND_FAILED
}
