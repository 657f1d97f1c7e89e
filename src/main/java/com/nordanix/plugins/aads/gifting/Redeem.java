package com.nordanix.plugins.aads.gifting;

import android.app.Activity;

import com.google.common.base.Strings;

import org.json.JSONObject;

/**
 * Sends the code typed for the chosen campaign to serverURL + "Gifting_Code/" and turns the
 * answer into Gifting's callbacks and GiftingActivity's messages. The server answers
 * {"type", "amount"} for a code it accepts and {"errorCode", "message"} for one it refuses.
 * Accepted: onGiftingSuccess, then what=0 closes the screen. Refused: onGiftingFailure, then
 * what=2 with the error code in arg2. No readable answer, or a code already redeemed in this
 * session (Gifting.RedeemedCodeMap): what=5, so the player may try again.
 */
public class Redeem
{
    private Activity currEnv = null;

    public Redeem(Activity _env)
    {
        currEnv = _env;
    }

    public void sendActiveCode(final String code, final long campaignId)
    {
        Gifting.log.entry(code, campaignId);

        if (Gifting.RedeemedCodeMap.containsKey(code))
        {
            sendMessage(5, "gifting_code_already_redeemed", 0);
            return;
        }

        // The mark-used body without "used", for the chosen campaign.
        String data = null;
        try
        {
            JSONObject json = new JSONObject(Gifting.prepareMarkUsedPostData(code));
            json.remove("used");
            json.put("campaign", campaignId);
            data = json.toString();
        }
        catch (Exception e)
        {
            Gifting.log.catching(e);
            sendMessage(5, "gifting_connection_failed", 0);
            return;
        }

        new Http().Query(Gifting.serverURL + "Gifting_Code/", data, new Http.CallBack()
        {
            @Override
            public void done(String response)
            {
                onResponse(code, String.valueOf(campaignId), response);
            }
        }, currEnv.getApplicationContext());
    }

    private void onResponse(String code, String campaign, String response)
    {
        int errorCode = 0;
        String type = null, amount = null, message = null;
        try
        {
            JSONObject json = new JSONObject(Strings.nullToEmpty(response));
            errorCode = json.optInt("errorCode", 0);
            if (errorCode == 0)
            {
                type = json.getString("type");
                amount = json.getString("amount");
            }
            else
            {
                message = json.getString("message");
            }
        }
        catch (Exception e)
        {
            Gifting.log.catching(e);
            sendMessage(5, "gifting_connection_failed", 0);
            return;
        }

        if (errorCode == 0)
        {
            Gifting.onGiftingSuccess(code, campaign, type, amount);
            sendMessage(0, null, 0);
        }
        else
        {
            Gifting.onGiftingFailure(code, campaign, errorCode, message);
            sendMessage(2, "gifting_redeem_failed", errorCode);
        }
    }

    /**
     * obj names a string resource; arg2 fills its format argument (what=2).
     */
    private static void sendMessage(int what, String resName, int arg2)
    {
        GiftingActivity.uiHandler.obtainMessage(what, 0, arg2, resName).sendToTarget();
    }
}
