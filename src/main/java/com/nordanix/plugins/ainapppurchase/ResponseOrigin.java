package com.nordanix.plugins.ainapppurchase;

/**
 * Unity receives the ordinal: append new constants, never insert.
 */
public enum ResponseOrigin {
  PURCHASE_REQUEST,
  OWNED_ITEMS_QUERY
}
