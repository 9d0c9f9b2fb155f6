/*
 * Connects the SDK to Branch deep links. After init, resumeSession opens a Branch session and
 * stores the canonical identifier of the incoming link as the referral code. shareReferralCode
 * gets this user's invite code, either from the cache or from the API. It then builds a short link
 * that carries the code as its canonical identifier and opens a share chooser. Both public actions
 * do nothing until init has run.
 */
package com.zalsavik.vas3gapi.integrations;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zalsavik.vas3gapi.callback.GetReferrerCodeCallback;
import com.zalsavik.vas3gapi.entity.ReferrerCodeResponse;
import com.zalsavik.vas3gapi.storage.CacheStore;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.LinkProperties;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class BranchModule extends ModuleBase {

    public BranchModule(SdkConfig sdkConfig) {
        super(sdkConfig);
    }

    /**
     * Must run before resumeSession and shareReferralCode, because it sets the enabled flag both
     * check and creates the auto instance that Branch.getInstance() later returns.
     */
    public void init(Context context) {
        this.enabled = true;
        Branch.enableLogging();
        Branch.getAutoInstance(context);
    }

    public void resumeSession(Activity activity) {
        if (enabled)
            initBranchSession(activity);
    }

    /**
     * Starts a Branch session with the link data from the activity's intent; the listener runs
     * later with either the referring parameters or an error.
     */
    private void initBranchSession(Activity activity) {
        Branch.getInstance().initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                if (error == null) {
                    String logLine = referringParams.toString();
                    try {
                        Timber.e("BranchInitSession: referringParams<%s>", logLine);

                        // getString throws JSONException when the key is absent, so an open
                        // without link data skips storing and falls into the catch;
                        // setReferralCode also ignores null or empty codes.
                        String referralCode = referringParams.getString("$canonical_identifier");
                        config.getStorage().setReferralCode(referralCode);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Sits outside the try, so the parameters are logged whether or not a code was
                    // found.
                    config.getStorage().appendLog("BRANCH SDK", logLine);
                    Timber.e("BRANCH SDK: %s", logLine);
                } else {
                    Timber.e("BRANCH SDK: %s", error.getMessage());
                }
            }

        }, activity.getIntent().getData(), activity);
    }

    /**
     * Only the first share per cache needs the API: the fetched code is stored with setInviteCode,
     * and later calls find it through getInviteCode and build the link at once.
     */
    public void shareReferralCode(Activity activity, String shareMessage, String campaignName) {
        if (!enabled)
            return;
        String inviteCode = config.getStorage().getInviteCode();
        CacheStore store = config.getStorage();
        if (inviteCode != null)
            buildShareLink(activity, shareMessage, "Share With", inviteCode);
        else
            config.getServices().api().getReferrerCode(store.getCellNumber(), campaignName, null, new GetReferrerCodeCallback() {
                @Override
                public void success(String response, ReferrerCodeResponse referrerCodeResponse) {
                    store.setInviteCode(response);
                    buildShareLink(activity, shareMessage,"Share With", response);
                }

                // Every failure handler is empty, so when the code lookup fails no link is built
                // and nothing is reported.
                @Override
                public void unknownService(ReferrerCodeResponse response) {

                }

                @Override
                public void permissionDenied(ReferrerCodeResponse response) {

                }

                @Override
                public void connectionFailed() {

                }

                @Override
                public void nullResponse() {

                }

                @Override
                public void unExpectedError(String errorCode, ReferrerCodeResponse response) {

                }
            });

    }

    /**
     * The invite code becomes the link's canonical identifier, the same value resumeSession reads
     * back as $canonical_identifier when someone opens the link; the campaign is the app id, not
     * the campaignName argument.
     */
    private void buildShareLink(final Activity activity, final String shareMessage, final String campaignName, String inviteCode) {

        BranchUniversalObject universalObject = new BranchUniversalObject()
                .setCanonicalIdentifier(inviteCode);
        // only identifier is assigned, no properties

        LinkProperties linkProperties = new LinkProperties()
                .setFeature("sharing")
                .setCampaign(config.getAppId())
                .setStage("New User");

        universalObject.generateShortUrl(activity, linkProperties, new Branch.BranchLinkCreateListener() {
            @Override
            public void onLinkCreate(String url, BranchError error) {
                // The shared text is the message, a newline, then the URL, so the message Join and
                // URL U give Join followed by U on the next line.
                if (error == null) {
                    Log.e("AppBranch", "onLinkCreate: url<" + url + ">");
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage + "\n" + url);
                    sendIntent.setType("text/plain");
                    // Opens the system chooser so the user picks the app that sends the text; the
                    // chooser title is the escaped string.
                    activity.startActivity(Intent.createChooser(sendIntent, "\u0627\u0634\u062a\u0631\u0627\u06a9\u200c\u06af\u0630\u0627\u0631\u06cc"));
                } else {
                    // On link failure the error is only logged and no share sheet opens.
                    Log.e("AppBranch", "onLinkCreate: error<" + error + ">");
                }
            }
        });
    }
}
