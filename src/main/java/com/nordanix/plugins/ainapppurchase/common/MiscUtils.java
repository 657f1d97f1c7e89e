package com.nordanix.plugins.ainapppurchase.common;

import com.nordanix.plugins.ainapppurchase.InAppPurchaseType;
import com.nordanix.plugins.ainapppurchase.PropertiesReader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class MiscUtils {
    /**
     * Pipe-separated SKUs that are managed (bought once, never consumed); every other SKU is
     * unmanaged. Like the SKU mappings, the entries are lowercased.
     */
    private static final String AINAPPPURCHASE_MANAGED_SKUS_KEY = "AINAPPPURCHASE_MANAGED_SKUS";

    /**
     * Returns a list parallel to skus: true for a managed SKU.
     */
    public static List<Boolean> mapManagedSKUs(PropertiesReader properties, List<String> skus) {
        Set<String> managedSkus = new HashSet<String>();
        String managedSkusOrNull = properties.getProperty(AINAPPPURCHASE_MANAGED_SKUS_KEY);
        if (managedSkusOrNull != null) {
            for (String sku : managedSkusOrNull.split("\\|")) {
                managedSkus.add(sku.trim().toLowerCase(Locale.ENGLISH));
            }
        }
        List<Boolean> managed = new ArrayList<Boolean>();
        for (String sku : skus) {
            managed.add(managedSkus.contains(sku));
        }
        return managed;
    }

    /**
     * Returns a list parallel to skus in which INAPPPURCHASE and UNKNOWN are decided by
     * mapManagedSKUs; the other types stay.
     */
    public static List<InAppPurchaseType> adjustTypes(PropertiesReader properties, List<String> skus,
            List<InAppPurchaseType> types) {
        List<Boolean> managed = mapManagedSKUs(properties, skus);
        List<InAppPurchaseType> adjusted = new ArrayList<InAppPurchaseType>();
        for (int i = 0; i < types.size(); i++) {
            InAppPurchaseType type = types.get(i);
            if (type == InAppPurchaseType.INAPPPURCHASE || type == InAppPurchaseType.UNKNOWN) {
                type = managed.get(i) ?
                        InAppPurchaseType.INAPPPURCHASE_MANAGED : InAppPurchaseType.INAPPPURCHASE_UNMANAGED;
            }
            adjusted.add(type);
        }
        return adjusted;
    }
}
