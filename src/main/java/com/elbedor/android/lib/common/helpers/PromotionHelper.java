/*
 * Redeems promotion codes and a SIM-carrier promotion in the background and hands one
 * RedeemResponse to a receiver. The public entry points create a RedeemTask subclass and queue it
 * on one shared single-thread executor, so redemptions run one at a time in submission order.
 * doInBackground does the blocking work, either a hub voucher request or an HTTP fetch of
 * promotion JSON, and onPostExecute delivers the result. A successful response carries a
 * ContextualRunnable that applies the unlock and a ContextualPredicate that reports whether the
 * promotion is already obsolete; nothing here runs the runnables for successful responses.
 * Redeemed codes are remembered in PreferenceHelper so a later attempt is rejected before any
 * network call.
 */
package com.elbedor.android.lib.common.helpers;

import android.content.Context;
import android.os.AsyncTask;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.elbedor.android.lib.BuildConfig;
import com.elbedor.android.lib.Const;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.redeem.DialogRedeemResponse;
import com.elbedor.android.lib.common.redeem.RedeemResponse;
import com.elbedor.android.lib.common.redeem.RedeemResponseReceiver;
import com.elbedor.android.lib.common.redeem.RedeemResult;
import com.elbedor.android.lib.common.redeem.WebViewRedeemResponse;
import com.elbedor.android.lib.common.tracking.LocalyticsListener;
import com.elbedor.android.lib.common.util.ContextualPredicate;
import com.elbedor.android.lib.common.util.ContextualRunnable;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.requests.RedeemVoucherRequest;
import com.elbedor.android.lib.hub.responses.RedeemVoucherResponse;

import java.net.HttpURLConnection;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.elbedor.android.lib.common.redeem.RedeemResult.REDEEM_INVALID;
import static com.elbedor.android.lib.common.redeem.RedeemResult.REDEEM_INVALID_EXPIRED;
import static com.elbedor.android.lib.common.redeem.RedeemResult.REDEEM_INVALID_OBSOLETE;
import static com.elbedor.android.lib.common.redeem.RedeemResult.REDEEM_INVALID_REUSE;
import static com.elbedor.android.lib.common.redeem.RedeemResult.REDEEM_OK;
import static com.elbedor.android.lib.common.redeem.RedeemResult.REDEEM_UNCKECKED;

public class PromotionHelper {
	/**
	 * Fixed codes that are handled locally without a hub request. They are matched against the
	 * lowercased, trimmed input, so they must stay lowercase or they can never match.
	 */
	public static final String REDEEM_CODE_UNLOCK_ALL = "ulxstt";
	public static final String REDEEM_CODE_ROLLUP_1 = "v2wxat";
	
    /**
     * Shared by every task, so tasks run one after another. Because consumeRedeemCode blocks on
     * the hub future, a slow voucher request also delays any SIM check queued behind it.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    //==============================================
    // Static members
    //==============================================
    public static void redeemCode(Context ctx, RedeemResponseReceiver responseReceiver, String code) {
        // Passes respondOnFail as true, so the receiver gets every response, failures included.
        redeemCode(ctx, responseReceiver, true, code);
    }

    public static void redeemCode(Context ctx, RedeemResponseReceiver responseReceiver, boolean respondOnFail, String code) {
    	new RedeemCodeTask(ctx, responseReceiver, respondOnFail, code).executeOnExecutor(executor);
    }
    
    public static void redeemSim(Context ctx, RedeemResponseReceiver responseReceiver) {
    	new RedeemSimTask(ctx, responseReceiver).executeOnExecutor(executor);
    }
    
    /**
     * Returns 0 outside the PT0 window, 2 inside both the PT0 and the PT0_TYF windows, and 1 when
     * only inside PT0. The bounds are exclusive because after and before are strict: a time
     * exactly equal to PT0_START returns 0.
     */
    public static int getPt0Status(Calendar t) {
        if ((t.after(Const.PT0_START) && t.before(Const.PT0_END))) {
            if ((t.after(Const.PT0_TYF_START) && t.before(Const.PT0_TYF_END))) {
                return 2;
            } else {
                return 1;
            }
        } else {
            return 0;
        }
    }
    
    /**
     * Runs on the executor thread and may block on the network. result starts as REDEEM_UNCKECKED,
     * so a null code, an interrupted request or an unmapped failure ends in the "could not check"
     * dialog.
     */
    private static RedeemResponse consumeRedeemCode(Context ctx, String code) {
    	Logger.v("PromotionHelper.consumeRedeemCode(" + ctx + ", " + code + ")");
    	
    	RedeemResult result = REDEEM_UNCKECKED;
    	RedeemResponse response = null;
    	
    	// Analytics type defaults to the hardcoded constant and is replaced by the hub's type
    	// whenever the hub answers with a non-null type.
    	String localyticsRedeemCodeType = Const.LOCALYTICS_EVENT_PARAM_VAL_REDEEM_CODE_TYPE_HARDCODED;
    	
    	final PreferenceHelper preferenceHelper = PreferenceHelper.getInstance(ctx);
        final UnlockHelper unlockHelper = UnlockHelper.getInstance(ctx);
    	
    	if (code != null) {
    		// Normalises input so that, for example, " AbC12 " becomes "abc12" for the reuse check
    		// and the local switch. The hub request still receives the code exactly as entered.
    		final String lowercaseCode = code.toLowerCase(Locale.US).trim();
            // The reuse check comes before any hub request, so a remembered code never reaches the
            // server.
            if (preferenceHelper.wasCodeRedeemed(lowercaseCode)) {
                result = REDEEM_INVALID_REUSE;
            } else {
                // Deferred action that records the normalised code as redeemed and clears the
                // stored campaign code when it equals the raw input. Only the local full-unlock
                // action calls it, so codes redeemed through the hub are not recorded here.
                Runnable avoidReuseRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (code.equals(preferenceHelper.getCampaignRedeemCode())) {
                            preferenceHelper.removeCampaignRedeemCode();
                        }
                        preferenceHelper.rememberRedeemedCode(lowercaseCode);
                    }
                };

                // The promotion counts as obsolete once a full unlock is already active.
                ContextualPredicate fullUnlockObsoletePredicate = new ContextualPredicate() {
                    @Override
                    public boolean evaluate(Context ctx) {
                        return unlockHelper.isFullUnlock();
                    }
                };

                switch (lowercaseCode) {
                    case REDEEM_CODE_ROLLUP_1:
                    case REDEEM_CODE_UNLOCK_ALL:
                        result = RedeemResult.REDEEM_OK;
                        // The message is filled with the price of the "plus" in-app purchase. The
                        // unlock and the reuse marking happen only when the receiver runs this
                        // response's runnable, not when the dialog is built.
                        response = new DialogRedeemResponse(result,
                                new ContextualRunnable() {
                                    @Override
                                    public void run(Context ctx) {
                                        unlockHelper.fullUnlock();
                                        avoidReuseRunnable.run();
                                    }
                                },
                                fullUnlockObsoletePredicate,
                                ctx.getString(R.string.redeem_congrats),
                                String.format(ctx.getString(R.string.redeem_unlock_all_ok), PreferenceHelper.getIapPrice(ctx, "plus")),
                                ctx.getString(R.string.ok),
                                null,
                                null,
                                null,
                                null,
                                null);
                        break;
                    default: {
                        // The future is passed as both success and error listener, so get() either
                        // returns the parsed response or throws ExecutionException wrapping the
                        // VolleyError.
                        RequestFuture<RedeemVoucherResponse> requestFuture = RequestFuture.newFuture();
                        RedeemVoucherRequest hubRequest = new RedeemVoucherRequest(code, requestFuture, requestFuture);

                        ElbedorHub.getInstance().query(hubRequest);
                        try {
                            // get() has no timeout and holds the executor thread until the request
                            // completes or fails.
                            RedeemVoucherResponse hubResponse = requestFuture.get();
                            // A null type leaves result as REDEEM_UNCKECKED. Type values not
                            // listed below also fall through with REDEEM_UNCKECKED and no
                            // response.
                            if (hubResponse.getType() != null) {
                                switch (hubResponse.getType()) {
                                    // Success only when the hub supplies a message. Without one,
                                    // response stays null and the fallback dialog reports that the
                                    // code could not be checked.
                                    case "5":
                                    case "7": {
                                        String redeemSuccess = hubResponse.getMsg();
                                        if (redeemSuccess != null) {
                                            result = RedeemResult.REDEEM_OK;
                                            // The action only requests a hub sync; nothing is
                                            // unlocked locally here.
                                            response = new DialogRedeemResponse(result,
                                                    new ContextualRunnable() {
                                                        @Override
                                                        public void run(Context ctx) {
                                                            ElbedorHub.getInstance().requestSync();
                                                        }
                                                    },
                                                    new ContextualPredicate() {
                                                        @Override
                                                        public boolean evaluate(Context ctx) {
                                                            return unlockHelper.isFullUnlock();
                                                        }
                                                    },
                                                    ctx.getString(R.string.redeem_congrats),
                                                    redeemSuccess,
                                                    ctx.getString(R.string.thanks),
                                                    null,
                                                    null,
                                                    null,
                                                    null,
                                                    null);
                                        }
                                        break;
                                    }
                                    case "1":
                                    case "2":
                                    case "3":
                                    case "4":
                                    case "6":
                                        result = REDEEM_INVALID;
                                        break;
                                    // Succeeds only when a URL is present, and shows it in a web
                                    // view. The obsolete check here tests that ads are no longer
                                    // shown, not full unlock.
                                    case "8": {
                                        String externalUrl = hubResponse.getUrl();
                                        if (externalUrl != null) {
                                            result = REDEEM_OK;
                                            response = new WebViewRedeemResponse(result,
                                                    new ContextualRunnable() {
                                                        @Override
                                                        public void run(Context ctx) {
                                                            ElbedorHub.getInstance().requestSync();
                                                        }
                                                    },
                                                    new ContextualPredicate() {
                                                        @Override
                                                        public boolean evaluate(Context ctx) {
                                                            return !unlockHelper.isShowingAds();
                                                        }
                                                    },
                                                    ctx.getString(R.string.redeem_successful_webview_title),
                                                    externalUrl);
                                        }
                                        break;
                                    }
                                }
                                // Recorded for invalid types as well, but it is only sent in the
                                // success event below.
                                localyticsRedeemCodeType = hubResponse.getType();
                            }
                        } catch (InterruptedException e) {
                            Logger.e("PromotionHelper.redeem", "Couldn't redeem '" + code + "'", e);
                        } catch (ExecutionException e) {
                            // HTTP status mapping: 409 gives REDEEM_INVALID_REUSE, 410
                            // REDEEM_INVALID_EXPIRED, 404 REDEEM_INVALID. Any other status, a
                            // missing network response or a non-Volley cause keeps
                            // REDEEM_UNCKECKED.
                            Throwable cause = e.getCause();
                            if (cause instanceof VolleyError) {
                                VolleyError vError = (VolleyError) cause;
                                if (vError.networkResponse != null) {
                                    switch (vError.networkResponse.statusCode) {
                                        case HttpURLConnection.HTTP_CONFLICT:
                                            result = REDEEM_INVALID_REUSE;
                                            break;
                                        case HttpURLConnection.HTTP_GONE:
                                            result = REDEEM_INVALID_EXPIRED;
                                            break;
                                        case HttpURLConnection.HTTP_NOT_FOUND:
                                            result = REDEEM_INVALID;
                                            break;
                                    }
                                }
                            }
                            Logger.e("PromotionHelper.redeem", "Couldn't redeem '" + code + "'", e);
                        }
                        break;
                    }
                }
            }
    	}
    	
    	// Reached when no success response was built. Every such path gets a plain dialog with an
    	// OK button and no action or predicate. Results not listed in the switch, such as
    	// REDEEM_INVALID_OBSOLETE, get a null message.
    	if (response == null) {
    		String message = null;
    		switch (result) {
	    		case REDEEM_UNCKECKED:
	    			message = ctx.getString(R.string.redeem_could_not_check);
	    			break;
	    		case REDEEM_OK:
	    		case REDEEM_INVALID_OWN:
	    		case REDEEM_INVALID:
	    			message = ctx.getString(R.string.redeem_invalid);
	    			break;
	    		case REDEEM_INVALID_EXPIRED:
	    			message = ctx.getString(R.string.redeem_expired);
	    			break;
	    		case REDEEM_INVALID_REUSE:
	    			message = ctx.getString(R.string.redeem_invalid_reuse);
	    			break;
    		}
    		response = new DialogRedeemResponse(result, null, null, null, message, ctx.getString(R.string.ok), null, null, null, null, null);
    	}
    	
    	// Never null here, because the block above always fills response. Only successful
    	// redemptions are tagged.
    	if (response.getResult() == REDEEM_OK) {
    		LocalyticsListener.getInstance().tagEvent(Const.LOCALYTICS_EVENT_NAME_REDEEM_CODE_REDEEMED, new String[] {
					Const.LOCALYTICS_EVENT_PARAM_NAME_REDEEM_CODE, code,
					Const.LOCALYTICS_EVENT_PARAM_NAME_REDEEM_CODE_TYPE, localyticsRedeemCodeType
			});
    	}
    	
    	return response;
	}
    
    /**
     * Fetches a JSON array of SIM rules. The first entry matching the device's SIM grants ad-free
     * use until six months after the first app start. Returns null only when serverUrl yields no
     * URL; otherwise it falls back to a REDEEM_INVALID response.
     */
    private static RedeemResponse redeemSimPromotion(Context ctx) {
    	Logger.v("MapProvider.redeemSimPromotion");
    	
    	RedeemResponse result = null;

        final PreferenceHelper preferenceHelper = PreferenceHelper.getInstance(ctx);
        final UnlockHelper unlockHelper = UnlockHelper.getInstance(ctx);
        
        String requestUrl = Const.serverUrl(BuildConfig.SIM_PROMOTION_URL);
        
        if (requestUrl == null) {
        	result = null;
        } else {
        	HttpClient httpclient = new DefaultHttpClient();

            String receivedJson = null;
            
        	HttpGet request = new HttpGet(requestUrl);
        	try {
				// Any failure here, or an empty body, leaves receivedJson null, which ends in
				// REDEEM_INVALID.
				HttpResponse response = httpclient.execute(request);
				HttpEntity entity = response.getEntity();
				receivedJson = EntityUtils.toString(entity, "utf-8");
				if (StringHelper.isEmpty(receivedJson)) {
					receivedJson = null;
				}
			} catch (Exception e) {}
        	
        	// Sets the done flag so that later runs find the predicate obsolete. It runs
        	// immediately on the expired and obsolete paths, and deferred inside the unlock
        	// action.
        	ContextualRunnable avoidReuseRunnable = new ContextualRunnable() {
				@Override
				public void run(Context ctx) {
					PreferenceHelper.getInstance(ctx).setSimPromotionDone(true);
				}
			};

            if (receivedJson != null) {
	        	try {
		        	String simMcc = DeviceHelper.getMCC(ctx);
	                String simMnc = DeviceHelper.getMNC(ctx);
	                String simCpc = DeviceHelper.getCarrierName(ctx);
	                
	                // At least one SIM value must be known. If all three are null, result stays
	                // null and becomes REDEEM_INVALID.
	                if (simMcc != null || simMnc != null || simCpc != null) {
                        // End = first app start plus six months. Calendar clamps the day, so day
                        // 31 of a month that lands on a 30-day month becomes day 30.
                        Calendar unlockEnd = new GregorianCalendar();
                        unlockEnd.setTimeInMillis(preferenceHelper.getFirstAppstart());
                        unlockEnd.add(Calendar.MONTH, 6);
                        final long unlockEndMillis = unlockEnd.getTimeInMillis();

	                	// Once the window has passed, the promotion is marked done and reported as
	                	// expired.
	                	if ((System.currentTimeMillis() < unlockEndMillis)) {
                            // Evaluated now to decide whether to offer the promotion, and handed
                            // on in the response so it can be checked again later.
                            ContextualPredicate isObsoletePredicate = new ContextualPredicate() {
                                @Override
                                public boolean evaluate(Context ctx) {
                                    boolean obsolete = preferenceHelper.isSimPromotionDone()
                                        || unlockHelper.isPromoObsolete(UnlockHelper.PromoType.TEMPORARY_AD_REMOVAL, unlockEndMillis / 1000);
                                    return obsolete;
                                }
                            };
                            if (!isObsoletePredicate.evaluate(ctx)) {
		                		JSONArray jsonArr = new JSONArray(receivedJson);

		                		// Rule keys that are absent match any SIM. The first matching
		                		// entry wins because of the break. Example: an entry with "mcc"
		                		// "100" and "mnc" ["01","02"] is skipped for a device with MCC
		                		// "100" and MNC "03".
		                		for (int i = 0; i < jsonArr.length(); i++) {
			                		JSONObject simObj = jsonArr.getJSONObject(i);
	
			                		// The MCC is compared as a single exact string. A device
			                		// without an MCC fails every entry that names one.
			                		if (simObj.has("mcc") && (StringHelper.isEmpty(simMcc) || !simMcc.equals(simObj.getString("mcc")))) continue;
			                		if (simObj.has("mnc") && !jsonArrayContains(simObj.getJSONArray("mnc"), simMnc)) continue;
			                		if (simObj.has("carrierNames") && !jsonArrayContains(simObj.getJSONArray("carrierNames"), simCpc)) continue;

			                		ContextualRunnable unlockRunnable = new ContextualRunnable() {
										@Override
										public void run(Context ctx) {
											avoidReuseRunnable.run(ctx);
                                            unlockHelper.setAdFreeUntil(unlockEndMillis / 1000, false);
										}
									};
									
			                		// getString throws when "promoText" is missing. The catch
			                		// below then leaves result null, which gives REDEEM_INVALID.
			                		String promoText = simObj.getString("promoText");

			                		if (promoText != null) {
                                        result = new DialogRedeemResponse(RedeemResult.REDEEM_OK,
                                            unlockRunnable,
                                            isObsoletePredicate,
                                            ctx.getString(R.string.redeem_congrats),
                                            promoText,
                                            ctx.getString(R.string.ok),
                                            null,
                                            null,
                                            null,
                                            null,
                                            null);
			                		} else {
                                        result = new RedeemResponse(RedeemResult.REDEEM_OK,
                                            unlockRunnable,
                                            isObsoletePredicate);
			                		}

		                			break;
		                		}
                            } else {
                                avoidReuseRunnable.run(ctx);

                                // The response carries no action, and the done flag was set just
                                // above.
                                result = new RedeemResponse(REDEEM_INVALID_OBSOLETE, null, null);
                            }
	                	} else {
	                		avoidReuseRunnable.run(ctx);
		                	
	                		result = new RedeemResponse(REDEEM_INVALID_EXPIRED, null, null);
	                	}
	                }
	        	} catch (Exception e) {
	        		Logger.e("PromotionHelper.redeemSimPromotion", e);
	        	}
            }
        	
        	// A failed fetch, an empty body, unknown SIM values, no matching entry or bad JSON all
        	// end as REDEEM_INVALID here.
        	if (result == null) {
        		result = new RedeemResponse(REDEEM_INVALID, null, null);
        	}
        }
        
        return result;
    }
    
    /**
     * Exact, case-sensitive match. An empty or null val always returns false, so entries that
     * restrict "mnc" or "carrierNames" reject devices where that value is unknown.
     */
    private static boolean jsonArrayContains(JSONArray arr, String val) throws JSONException {
    	boolean result = false;
    	
    	if (!StringHelper.isEmpty(val)) {
	    	for (int i = 0; i < arr.length(); i++) {
	    		if (val.equals(arr.getString(i))) {
	    			result = true;
	    			break;
	    		}
	    	}
    	}
    	
    	return result;
    }
    	
    private static class RedeemCodeTask extends RedeemTask {
    	private final String code;
    	
    	private RedeemCodeTask(Context ctx, RedeemResponseReceiver responseReceiver, boolean respondOnFail, String code) {
    		super(ctx, responseReceiver, respondOnFail);
    		
			this.code = code;
		}

		@Override
		protected RedeemResponse doInBackground(Void... params) {
			return consumeRedeemCode(ctx, code);
		}
    }
    
    /**
     * respondOnFail is false, so the receiver only hears about successful SIM promotions.
     */
    private static class RedeemSimTask extends RedeemTask {
    	private RedeemSimTask(Context ctx, RedeemResponseReceiver responseReceiver) {
			super(ctx, responseReceiver, false);
		}

    	@Override
		protected RedeemResponse doInBackground(Void... params) {
			return redeemSimPromotion(ctx);
		}
    }
    
    /**
     * Keeps the context and receiver for the task's lifetime. onPostExecute delivers only when a
     * receiver exists and either respondOnFail is set or the result is REDEEM_OK. For example, a
     * SIM task ending in REDEEM_INVALID delivers nothing.
     */
    private static abstract class RedeemTask extends AsyncTask<Void, Void, RedeemResponse> {
    	protected final Context ctx;
    	protected final RedeemResponseReceiver responseReceiver;
        protected final boolean respondOnFail;
    	
		private RedeemTask(Context ctx, RedeemResponseReceiver responseReceiver, boolean respondOnFail) {
			this.ctx = ctx;
            this.responseReceiver = responseReceiver;
            this.respondOnFail = respondOnFail;
		}
		
		@Override
        protected void onPostExecute(RedeemResponse redeemResponse) {
            if (responseReceiver != null && (respondOnFail || redeemResponse.getResult() == RedeemResult.REDEEM_OK)) {
                responseReceiver.onRedeemResponseReceived(redeemResponse);
            }
        }
    }
}
