package com.zalsavik.vas3gapi.util;

import android.content.Context;
import android.content.Intent;

import java.net.URLDecoder;

import com.google.gson.Gson;
import com.zalsavik.vas3gapi.VasWebViewActivity;
import com.zalsavik.vas3gapi.entity.DeepLinkObject;

public class DeepLinkHandler {


    private static TagLogger logger = new TagLogger("LinkHandler");

    private static DeepLinkObject parseParams(String params) {
        try {
            String[] keyValuePairs = params.split("&");
            DeepLinkObject deepLink = new DeepLinkObject();
            for (String keyValuePair : keyValuePairs) {
                String[] keyValueArray = keyValuePair.split("=", 2);
                if (keyValueArray.length > 1) {
                    String key = keyValueArray[0];
                    String value = keyValueArray[1];
                    switch (key) {
                        case "isSuccess":
                            deepLink.setSuccess(value.equals("true"));
                            break;
                        case "errorMessage":
                            deepLink.setErrorMessage(value);
                            break;
                        case "link":
                            deepLink.setLink(URLDecoder.decode(value, "UTF-8"));
                            break;
                        case "phoneNumber":
                            deepLink.setPhoneNumber(value);
                            break;
                        default:
                            logger.error("getParameters", "Unknown key is found: key<" + key + ">");
                            break;
                    }
                }
            }
            return deepLink;
        } catch (Exception exp) {
            return null;
        }
    }

    public static void openLink(Context context, String scheme, String url) {
        if (url == null) {
            return;
        }

        // replace removes every occurrence, not just the leading one.
        String link = url.replace(scheme + "://", "");
        logger.error("openLink", "link<" + link + ">");

        try {
            if (link.startsWith("webView?")) {
                link = link.replace("webView?", "");
                try {
                    DeepLinkObject deepLink = parseParams(link);
                    // When parseParams returned null, this line throws NullPointerException; the
                    // catch below handles it, so no activity starts.
                    logger.error("openLink", "link<" + deepLink.getLink() + "> success<" + deepLink.getSuccess() + "> phoneNumber<" + deepLink.getPhoneNumber() + "> errorMessage<" + deepLink.getErrorMessage() + ">");
                    context.startActivity(new Intent(context, VasWebViewActivity.class).putExtra("WebViewObject", new Gson().toJson(deepLink)));
                } catch (Exception exp) {
                    logger.error("openLink", "failed error<" + exp + ">");
                    exp.printStackTrace();
                }
            }
        } catch (Exception exp) {
            logger.error("openLink", "failed. error<" + exp + ">");
            exp.printStackTrace();
        }
    }

}
