/*
 * Tests ElbedorHub's account, token and request handling against the server from AppTestCase,
 * counting requests per path to show what is fetched and what is reused. Calls that go to the
 * network run inside inBackground, and requests use a Volley RequestFuture as both listener and
 * error listener so the block can wait on future.get(). signIn triggers the first token fetch,
 * which creates the account, and returns the user id; later tests let the server grant or revoke
 * features, go down or expire tokens, then sync and check the local database and helpers. The hub
 * is a singleton, reset in one test by clearing its static instance.
 */
package com.elbedor.android.lib.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;

import com.android.volley.toolbox.RequestFuture;
import com.elbedor.android.lib.AppTestCase;
import com.elbedor.android.lib.Const;
import com.elbedor.android.lib.common.helpers.PromotionHelper;
import com.elbedor.android.lib.common.helpers.UnlockHelper;
import com.elbedor.android.lib.common.helpers.UserFeatureHelper;
import com.elbedor.android.lib.common.redeem.RedeemResponse;
import com.elbedor.android.lib.common.redeem.RedeemResponseReceiver;
import com.elbedor.android.lib.common.redeem.RedeemResult;
import com.elbedor.android.lib.db.HubDb;
import com.elbedor.android.lib.hub.requests.BookingImagesRequest;
import com.elbedor.android.lib.hub.requests.ElbedorIdToUniqueIdRequest;
import com.elbedor.android.lib.hub.requests.NearbyMapsRequest;
import com.elbedor.android.lib.hub.requests.PoiImagesRequest;
import com.elbedor.android.lib.hub.requests.UserProfileRequest;
import com.elbedor.android.lib.hub.responses.BookingImagesResponse;
import com.elbedor.android.lib.hub.responses.ElbedorIdToUniqueIdResponse;
import com.elbedor.android.lib.hub.responses.NearbyMapsResponse;
import com.elbedor.android.lib.hub.responses.PoiImagesResponse;
import com.elbedor.android.lib.hub.responses.UserProfileResponse;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

public class HubTest extends AppTestCase {

    private final ContentResolver cr = app().getContentResolver();

    private static ElbedorHub hub() {
        return ElbedorHub.getInstance();
    }

    /**
     * Asking for an access token is what signs in: on first use it creates the account, as the
     * first test shows; the user id the hub then stores is returned.
     */
    private static long signIn() throws Exception {
        inBackground(() -> hub().getAccessToken());
        return hub().peekUserId();
    }

    @Test
    public void firstUseCreatesTheAnonymousAccount() throws Exception {
        // Counts are read before the call and only the difference is checked, since earlier
        // activity may already have hit this path.
        int tokenRequests = server.getRequestCount("/api/2/oauth/token");
        String accessToken = inBackground(() -> hub().getAccessToken());
        assertNotNull(accessToken);
        assertEquals(tokenRequests + 1, server.getRequestCount("/api/2/oauth/token"));
        Account account = hub().getAccount();
        assertEquals("com.elbedor.android.hub", account.type);
        AccountManager am = AccountManager.get(app());
        // Both tokens are kept in AccountManager on the account of type com.elbedor.android.hub,
        // under the keys accessToken and refreshToken.
        assertEquals(accessToken, am.peekAuthToken(account, "accessToken"));
        assertNotNull(am.peekAuthToken(account, "refreshToken"));
        assertTrue(hub().peekUserId() > 0);
        // the stored token serves the next requests
        assertEquals(accessToken, inBackground(() -> hub().getAccessToken()));
        assertEquals(tokenRequests + 1, server.getRequestCount("/api/2/oauth/token"));
    }

    @Test
    public void aRefusedAccessTokenIsReplacedThroughTheRefreshToken() throws Exception {
        long userId = signIn();
        String oldToken = inBackground(() -> hub().getAccessToken());
        // Once the server stops accepting issued access tokens, the profile request must still
        // succeed; afterwards the hub holds a new access token while the user id is unchanged.
        server.expireAccessTokens();
        UserProfileResponse profile = inBackground(() -> {
            RequestFuture<UserProfileResponse> future = RequestFuture.newFuture();
            // The same future serves as success and error listener, so future.get() returns the
            // response or throws the request's error.
            hub().query(new UserProfileRequest(future, future));
            return future.get();
        });
        assertEquals(Long.valueOf(userId), profile.getUser().getHubId());
        assertNotEquals(oldToken, inBackground(() -> hub().getAccessToken()));
        assertEquals(userId, hub().peekUserId());
    }

    @Test
    public void deviceAndInstallationTokensAreFetchedOnceAndReused() throws Exception {
        int deviceRequests = server.getRequestCount("/api/2/device/token");
        int installationRequests = server.getRequestCount("/api/2/appinstallation/token");
        String deviceToken = inBackground(() -> hub().getDeviceToken());
        String installationToken = inBackground(() -> hub().getAppInstallationToken());
        assertNotNull(deviceToken);
        assertNotNull(installationToken);

        // Clearing the singleton field by reflection forces a fresh ElbedorHub; the same tokens
        // come back while each path was requested only once, so both tokens outlive the hub
        // instance.
        setStatic(ElbedorHub.class, "instance", null);
        assertEquals(deviceToken, inBackground(() -> hub().getDeviceToken()));
        assertEquals(installationToken, inBackground(() -> hub().getAppInstallationToken()));
        assertEquals(deviceRequests + 1, server.getRequestCount("/api/2/device/token"));
        assertEquals(installationRequests + 1, server.getRequestCount("/api/2/appinstallation/token"));
    }

    @Test
    public void syncBringsTheProfileAndTheFeaturesTheHubGrantsAndWithdraws() throws Exception {
        long userId = signIn();
        // After the first sync the self user carries the hub id and gender 0, and ads are shown
        // because no feature has been granted yet.
        sync();
        assertEquals(Long.valueOf(userId), HubDb.getSelfUser(cr).getHubId());
        assertEquals(Integer.valueOf(0), HubDb.getSelfUser(cr).getGender());
        assertTrue(UnlockHelper.getInstance(app()).isShowingAds());

        // A grant or revoke on the server takes effect only at the next sync; granting ad-free
        // also sends BROADCAST_LOCKSTATE_CHANGED, checked as the last broadcast sent.
        server.grantFeature(userId, Const.FEATURE_AD_FREE, null);
        sync();
        assertFalse(UnlockHelper.getInstance(app()).isShowingAds());
        Intent broadcast = shadowOf(app()).getBroadcastIntents().get(shadowOf(app()).getBroadcastIntents().size() - 1);
        assertEquals(Const.BROADCAST_LOCKSTATE_CHANGED, broadcast.getAction());

        server.grantFeature(userId, Const.FEATURE_UNLIMITED_MAPS, null);
        sync();
        assertFalse(UnlockHelper.getInstance(app()).currentlyHasLimitations());

        // Revoking one feature removes just that entry: ad-free is gone and get returns null,
        // while unlimited maps stays.
        server.revokeFeature(userId, Const.FEATURE_AD_FREE);
        sync();
        assertTrue(UnlockHelper.getInstance(app()).isShowingAds());
        assertNull(UserFeatureHelper.getInstance(app()).get(Const.FEATURE_AD_FREE));
        assertTrue(UserFeatureHelper.getInstance(app()).has(Const.FEATURE_UNLIMITED_MAPS));
    }

    @Test
    public void usageEventsAreUploadedBySyncAndKeptWhileTheServerIsDown() throws Exception {
        long userId = signIn();
        // While the server is down the upload fails and the event stays unsynced; once it is back,
        // the next sync uploads it and the local list empties.
        server.setDown(true);
        HubDb.insertUserUsageEvent(cr, "HUB_USER_USAGE_EVENT_LOCATION", new String[]{"HUB_USER_USAGE_EVENT_ATTR_LAT"}, new String[]{"48.2"});
        sync();
        assertEquals(1, HubDb.queryHubEvents(cr).size());

        server.setDown(false);
        sync();
        assertTrue(HubDb.queryHubEvents(cr).isEmpty());
        boolean found = false;
        // Looks through the events the server received for this user for one with the same name
        // and the latitude attribute sent as the string 48.2.
        for (com.google.gson.JsonObject event : server.getEvents(userId)) {
            found |= event.get("eventName").getAsString().equals("HUB_USER_USAGE_EVENT_LOCATION")
                    && event.getAsJsonObject("attr").get("HUB_USER_USAGE_EVENT_ATTR_LAT").getAsString().equals("48.2");
        }
        assertTrue(found);
    }

    @Test
    public void nearbyMapsImagesAndIdsComeFromTheHubsData() throws Exception {
        NearbyMapsResponse nearby = inBackground(() -> {
            RequestFuture<NearbyMapsResponse> f = RequestFuture.newFuture();
            hub().query(new NearbyMapsRequest(48.21, 16.37, f, f));
            return f.get();
        });
        // The values come from the server's catalogue data: the first nearby map is 1101 and five
        // are returned.
        assertEquals(Integer.valueOf(1101), nearby.getNearbyMaps().get(0).getMapId());
        assertEquals(5, nearby.getNearbyMaps().size());

        PoiImagesResponse images = inBackground(() -> {
            RequestFuture<PoiImagesResponse> f = RequestFuture.newFuture();
            hub().query(new PoiImagesRequest(11011, null, f, f));
            return f.get();
        });
        assertEquals(2, images.getImages().size());
        // Image URLs point back at the server's base URL under /images/.
        assertTrue(images.getImages().get(0).getUrl().startsWith(server.getBaseUrl() + "/images/"));

        BookingImagesResponse booking = inBackground(() -> {
            RequestFuture<BookingImagesResponse> f = RequestFuture.newFuture();
            hub().query(new BookingImagesRequest(11012, f, f));
            return f.get();
        });
        assertEquals(1, booking.getHotels().get(0).getImages().size());

        ElbedorIdToUniqueIdResponse ids = inBackground(() -> {
            RequestFuture<ElbedorIdToUniqueIdResponse> f = RequestFuture.newFuture();
            hub().query(new ElbedorIdToUniqueIdRequest(new ArrayList<>(Arrays.asList(5001L, 9999L)), f, f));
            return f.get();
        });
        // One list of unique ids comes back per input id, in input order; 9999 yields an empty
        // list rather than being dropped.
        assertEquals(Arrays.asList(11011L, 11013L), ids.getUniqueIds().get(0));
        assertTrue(ids.getUniqueIds().get(1).isEmpty());
    }

    @Test
    public void theHubRefusesAVoucherAndTheAppSaysSo() throws Exception {
        final AtomicReference<RedeemResponse> answer = new AtomicReference<>();
        // redeemCode answers asynchronously through the receiver, so the response is held in an
        // AtomicReference and await polls until it is set.
        PromotionHelper.redeemCode(app(), new RedeemResponseReceiver() {
            @Override
            public void onRedeemResponseReceived(RedeemResponse response) {
                answer.set(response);
            }
        }, "SUMMER-2026");
        await(() -> answer.get() != null);
        assertEquals(RedeemResult.REDEEM_INVALID, answer.get().getResult());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The response shows its own result on an activity: for this code an alert with the
        // redeem_invalid message, and no full unlock is granted.
        answer.get().run(activity);
        assertEquals(app().getString(com.elbedor.android.lib.R.string.redeem_invalid),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(UnlockHelper.getInstance(app()).isFullUnlock());
    }
}
