/*
 * Builds the store-specific in-app purchase object named by a store string, reading per-store item
 * lists from build properties where a store needs them. newAInAppPurchase picks the store, parses
 * the matching property (entries separated by '|', fields by ';') and hands off to one of the
 * public new* methods. Each new* method wraps the store object in a LoggingDecorator and then,
 * through receiveActivityResults, registers that wrapper for activity-result broadcasts from the
 * installer activity. Because that registration first drops every earlier receiver, only the last
 * object built by this factory gets results.
 */
package com.nordanix.plugins.ainapppurchase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import com.nordanix.plugins.AUnityInstaller.AUnityInstallerActivity;
import com.nordanix.plugins.ainapppurchase.amazon.AmazonIAP;
import com.nordanix.plugins.ainapppurchase.common.MiscUtils;
import com.nordanix.plugins.ainapppurchase.fortumo.FortumoIAP;
import com.nordanix.plugins.ainapppurchase.fortumo.FortumoItemInfo;
import com.nordanix.plugins.ainapppurchase.googlev3.GoogleIAP;
import com.nordanix.plugins.ainapppurchase.samsung.SamsungIAP;
import com.nordanix.plugins.ainapppurchase.samsung.SamsungIapMode;
import com.nordanix.plugins.ainapppurchase.samsung.SamsungItemInfo;
import com.nordanix.plugins.ainapppurchase.tstore.TStoreIAP;
import com.nordanix.plugins.ainapppurchase.unity.LocalBroadcastManagerUtil;
import com.google.common.base.Objects;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class AInAppPurchaseFactory {

  /**
   * Build property shared by the Fortumo, Samsung and TStore parsers; the TStore parser falls back
   * to TSTORE_SKU_MAPPING_KEY only when this one is absent.
   */
  private final static String AINAPPPURCHASE_SKU_MAPPING_KEY = "AINAPPPURCHASE_SKU_MAPPING";
  private final static String TSTORE_SKU_MAPPING_KEY = "TSTORE_SKU_MAPPING";
  /**
   * Build property naming a drawable resource used as the icon of every Fortumo item; "app_icon"
   * is used when it is unset.
   */
  private final static String AINAPPPURCHASE_DEFAULT_ITEM_ICON_KEY = "AINAPPPURCHASE_DEFAULT_ITEM_ICON";
  private static final XLogger _log = XLoggerFactory.getXLogger(AInAppPurchaseFactory.class);

  public static AInAppPurchase newAmazon(AInAppPurchasePlatformEnvironment environment,
      AInAppPurchaseCallbacks callbacks) {
    AmazonIAP amazon = new AmazonIAP(environment, callbacks);
    return receiveActivityResults(environment, new LoggingDecorator(amazon, amazon.getXLogger()));
  }

  public static AInAppPurchase newAInAppPurchase(
      AInAppPurchasePlatformEnvironment environment,
      AInAppPurchaseCallbacks callbacks,
      String storeService, String publicKey, boolean testEnabled, String samsungPurchaseMode) {
    final AInAppPurchase iap;
    /*
     * Choose the in-app purchase service from the storeService input argument
     */
    if (storeService.equalsIgnoreCase("google")) {
      iap = newGoogle(environment, callbacks, publicKey);
    } else if (storeService.equalsIgnoreCase("amazon")) {
      iap = newAmazon(environment, callbacks);
    } else if (storeService.equalsIgnoreCase("tstore")) {
      Map<String,String> skuMapping = 
          getTStoreSkuMapping(environment.getBuildProperties());     
      iap = newTStore(environment, callbacks, publicKey, skuMapping, testEnabled);
    } else if (storeService.equalsIgnoreCase("fortumo")) {
        boolean fortumoDebug = testEnabled;
        /*
         * Allow for debugger configuration to override the value of this
         * setting
         */
        File f = new File(Environment.getExternalStorageDirectory(), ".gludebug");
        // A marker file at the external storage root turns debug mode on even when testEnabled is
        // false; it can only turn it on, never off.
        if (f.exists()) {
          fortumoDebug = true;
        }
        String defaultIconKey = 
            environment.getBuildProperties().getProperty(
                AINAPPPURCHASE_DEFAULT_ITEM_ICON_KEY);
        if (defaultIconKey == null) {
          defaultIconKey = "app_icon";
        }
        Context context = environment.getCurrentActivity();
        // getIdentifier returns 0 when no drawable has that name, and that 0 is then given to
        // every Fortumo item as its icon id.
        int iconId = 
            context.getResources().getIdentifier(defaultIconKey, 
                "drawable", context.getPackageName());
        List<FortumoItemInfo> items =
            getFortumoItemsInfo(environment.getBuildProperties(), iconId);        
        iap = newFortumo(environment, callbacks, items, fortumoDebug);
    } else if (storeService.equalsIgnoreCase("samsung")) {
      SamsungIapMode samsungIapMode = getSamsungIapMode(samsungPurchaseMode, testEnabled);
      List<SamsungItemInfo> samsungItemsInfo = getSamsungItemsInfo(environment.getBuildProperties()); 
      // publicKey is passed to SamsungIAP as its product group.
      iap = newSamsung(environment, callbacks, publicKey, samsungItemsInfo, samsungIapMode);
    } else {
      String msg = String.format("Unknown type '%s'", storeService);
      throw new IllegalArgumentException(msg);
    }

    return iap;
  }

  /**
   * The installer's activity results reach the newest purchase object only.
   */
  private static AInAppPurchase receiveActivityResults(
      final AInAppPurchasePlatformEnvironment environment, final AInAppPurchase iap) {
    LocalBroadcastManagerUtil activityResults =
        LocalBroadcastManagerUtil.getInstance(AInAppPurchaseFactory.class);
    // Clearing first means a purchase object built by an earlier call stops receiving results once
    // a new one is created.
    activityResults.unregisterAll();
    activityResults.registerReceiver(environment.getCurrentActivity(), new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Missing request or result codes default to 0, and the current activity is looked up when
        // the broadcast arrives, not when the receiver was registered.
        iap.onActivityResult(environment.getCurrentActivity(), intent.getIntExtra("requestCode", 0),
            intent.getIntExtra("resultCode", 0), (Intent) intent.getParcelableExtra("data"));
      }
    }, new IntentFilter(AUnityInstallerActivity.ON_ACTIVITY_RESULT));
    return iap;
  }

  /**
   * With testEnabled false the result is always LIVE, whatever mode says. With testEnabled true,
   * mode is compared to the enums' toString text: the LIVE text gives LIVE, the failing-test text
   * gives DEVELOPMENT_TEST_FAIL, and anything else, including null, gives
   * DEVELOPMENT_TEST_SUCCESS.
   */
  private static SamsungIapMode getSamsungIapMode(String mode, boolean testEnabled) {
    SamsungIapMode samsungIapMode;
    if (testEnabled) {
      if (Objects.equal(mode, SamsungIapMode.DEVELOPMENT_TEST_FAIL.toString())) {
        samsungIapMode = SamsungIapMode.DEVELOPMENT_TEST_FAIL;
      } else if (Objects.equal(mode, SamsungIapMode.LIVE.toString())) {
        samsungIapMode = SamsungIapMode.LIVE;
      } else {
        samsungIapMode = SamsungIapMode.DEVELOPMENT_TEST_SUCCESS;
      }
    } else {
      samsungIapMode = SamsungIapMode.LIVE;
    }
    return samsungIapMode;
  }

  /**
   * Parses entries of the form productId;serviceId;secret. For example "Gems_10 ; s1 ; k1|" yields
   * one item with sku "gems_10", service id "s1" and secret "k1"; the empty text after the
   * trailing '|' is dropped by split. Fields beyond the third are ignored, and an unset property
   * gives an empty list.
   */
  private static List<FortumoItemInfo> getFortumoItemsInfo(
      PropertiesReader propertyReader, int iconId) {
    
    String skuMappingOrNull = propertyReader.getProperty(AINAPPPURCHASE_SKU_MAPPING_KEY);
    List<FortumoItemInfo> mapping;
    if (skuMappingOrNull == null) {
      mapping = new ArrayList<FortumoItemInfo>();
    } else {
      mapping = new ArrayList<FortumoItemInfo>();
      for (String skuMap : skuMappingOrNull.split("\\|")) {
        // Blank entries, such as the gap in "a;b;c||d;e;f", are skipped rather than rejected.
        if (skuMap.trim().length() == 0) {
          continue;
        }
        String[] skuTokens = skuMap.split(";");
        // split returns an empty array only for an entry made of semicolons alone, such as ";;",
        // which is skipped; "a;b" has two fields and throws.
        if (skuTokens.length == 0) {
          continue;
        } else if (skuTokens.length < 3) {
          throw new IllegalArgumentException(
              String.format("Expected %d fields, got %d in '%s'", 3, skuTokens.length,
                  skuMap));
        }
        // Only the product id is lowercased, using the default locale; service id and secret keep
        // their case.
        String productId = skuTokens[0].trim().toLowerCase();
        String serviceId = skuTokens[1].trim();
        String inApplicationSecret = skuTokens[2].trim();
  
        mapping.add(new FortumoItemInfoImpl(propertyReader, productId, serviceId,
            inApplicationSecret, iconId));
      }
    }
    return mapping;
  }

  /**
   * Parses googleSku;inAppSku pairs into Samsung items whose managed type comes from
   * MiscUtils.mapManagedSKUs; an unset property only logs a warning and gives an empty list. Blank
   * entries are not skipped here: "a;b||c;d" throws because the empty middle entry has one field.
   */
  private static List<SamsungItemInfo> getSamsungItemsInfo(PropertiesReader propertyReader) {
   
    String skuMappingOrNull = propertyReader.getProperty(AINAPPPURCHASE_SKU_MAPPING_KEY);
    List<SamsungItemInfo> mapping = new ArrayList<SamsungItemInfo>();
    if (skuMappingOrNull == null) {
      _log.warn("No SKU mapping configured. Check {} property", AINAPPPURCHASE_SKU_MAPPING_KEY);
    } else {
      Map<String, String> skuMappings = new HashMap<String, String>();
      for (String skuMap : skuMappingOrNull.split("\\|")) {
        String[] skuTokens = skuMap.split(";");
        // Exactly two fields are required, so both "a;b;c" and "a" throw IllegalStateException.
        if (skuTokens.length != 2) {
          throw new IllegalStateException(
              String.format("Invalid entry '%s' in property '%s", 
                  skuMap, AINAPPPURCHASE_SKU_MAPPING_KEY));
        }
        String googleSku = skuTokens[0].trim().toLowerCase(Locale.ENGLISH);
        String inAppSku = skuTokens[1].trim().toLowerCase(Locale.ENGLISH);
        // A repeated Google SKU keeps its last mapping, e.g. "x;p1|x;p2" maps "x" to "p2".
        skuMappings.put(googleSku, inAppSku);
      }
      // Items follow HashMap key order, not the order of entries in the property.
      List<String> productIds = new ArrayList<String>(skuMappings.keySet());
      // The loop below reads mappedSkus at the same index as productIds, so it relies on one flag
      // per id in the same order.
      List<Boolean> mappedSkus = MiscUtils.mapManagedSKUs(propertyReader, productIds);
      int n = productIds.size();
      for (int i = 0; i < n; i++) {
        String productId = productIds.get(i);
        SamsungItemInfo itemInfo = new SamsungItemInfo(productId, mappedSkus.get(i) ? 
            InAppPurchaseType.INAPPPURCHASE_MANAGED : InAppPurchaseType.INAPPPURCHASE_UNMANAGED, 
                skuMappings.get(productId));
        mapping.add(itemInfo);
      }
    }
    return mapping;
  }

  /**
   * developmentMode carries testEnabled from newAInAppPurchase, possibly forced on by the marker
   * file.
   */
  public static AInAppPurchase newFortumo(
      AInAppPurchasePlatformEnvironment environment,
      AInAppPurchaseCallbacks callbacks, List<FortumoItemInfo> items,
      boolean developmentMode) {

    FortumoIAP purchase = new FortumoIAP(environment, callbacks, items, developmentMode);

    return receiveActivityResults(environment, new LoggingDecorator(purchase, purchase.getXLogger()));
  }

  public static AInAppPurchase newGoogle(AInAppPurchasePlatformEnvironment environment,
      AInAppPurchaseCallbacks callbacks, String publicKey) {
    GoogleIAP google = new GoogleIAP(environment, callbacks, publicKey);
    return receiveActivityResults(environment, new LoggingDecorator(google, google.getXLogger()));
  }

  public static AInAppPurchase newSamsung(AInAppPurchasePlatformEnvironment environment,
      AInAppPurchaseCallbacks callbacks, String productGroup, List<SamsungItemInfo> skuMapping,
      SamsungIapMode mode) {
    SamsungIAP samsung = new SamsungIAP(environment, callbacks, productGroup, skuMapping, mode);
    return receiveActivityResults(environment, new LoggingDecorator(samsung, samsung.getXLogger()));
  }

  public static AInAppPurchase newTStore(AInAppPurchasePlatformEnvironment environment,
      AInAppPurchaseCallbacks callbacks, String publicKey, Map<String,String> skuMapping, 
      boolean useSandbox) {
    // useSandbox receives testEnabled from newAInAppPurchase.
    TStoreIAP tstore = new TStoreIAP(environment, callbacks, publicKey, skuMapping, useSandbox);
    return receiveActivityResults(environment, new LoggingDecorator(tstore, tstore.getXLogger()));
  }

  /**
   * Builds a Google-to-TStore SKU map from pairs, lowercasing both sides with the default locale.
   * For example "Coins;T001" maps "coins" to "t001"; fields after the second are ignored, a later
   * duplicate key replaces the earlier one, and with neither property set the map is empty.
   */
  private static Map<String,String> getTStoreSkuMapping(PropertiesReader propertyReader) {
    String skuMappingOrNull = propertyReader.getProperty(AINAPPPURCHASE_SKU_MAPPING_KEY);
    if (skuMappingOrNull == null) {
      skuMappingOrNull = propertyReader.getProperty(TSTORE_SKU_MAPPING_KEY);
    }
    Map<String,String> mapping;
    if (skuMappingOrNull == null) {
      mapping = new HashMap<String,String>();
    } else {
      mapping = new HashMap<String,String>();
      for (String skuMap: skuMappingOrNull.split("\\|")) {
        String [] skuTokens = skuMap.split(";");
        if (skuTokens.length == 0) {
          continue;
        } else if (skuTokens.length < 2) {
          throw new IllegalArgumentException(
              String.format("Expected %d fields, got %d in '%s'", 2, skuTokens.length, skuMap));
        }
        String googleSku = skuTokens[0].trim().toLowerCase();
        String tstoreSku = skuTokens[1].trim().toLowerCase();
        mapping.put(googleSku,tstoreSku);
      }
    }
    return mapping;
  }

  /**
   * Holds one parsed Fortumo entry; the managed or unmanaged type is not stored but looked up from
   * the properties reader on each getType call.
   */
  private static class FortumoItemInfoImpl implements FortumoItemInfo {
    private final PropertiesReader _propertiesReader;
    private final String _sku;
    private final String _serviceId;
    private final String _inApplicationSecret;
    private final int _iconId;

    public FortumoItemInfoImpl(PropertiesReader propertiesReader,
        String sku, String serviceId,
        String inApplicationSecret, int iconId) {
      _propertiesReader = propertiesReader;
      _sku = sku;
      _serviceId = serviceId;
      _inApplicationSecret = inApplicationSecret;
      _iconId = iconId;
    }

    @Override
    public String getDisplayString() {
      return null;
    }

    @Override
    public int getIconId() {
      return _iconId;
    }

    @Override
    public String getInApplicationSecret() {
      return _inApplicationSecret;
    }

    @Override
    public String getProductName() {
      return "";
    }

    @Override
    public String getServiceId() {
      return _serviceId;
    }

    @Override
    public String getSku() {
      return _sku;
    }

    @Override
    public InAppPurchaseType getType() {
      List<String> skus = new ArrayList<String>();
      skus.add(this.getSku());      
      // mapManagedSKUs gets a one-element list, so the first flag belongs to this sku.
      boolean managed = MiscUtils.mapManagedSKUs(_propertiesReader, skus).get(0);
      return managed ?
          InAppPurchaseType.INAPPPURCHASE_MANAGED :
            InAppPurchaseType.INAPPPURCHASE_UNMANAGED;
    }

  }

}
