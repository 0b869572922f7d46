/*
 * Runs Google Play one-time purchases through BillingProcessor and makes sure each paid order
 * reaches the game server. pay starts a purchase and blocks another one until onProductPurchased
 * or onBillingError clears _isPaying. A successful purchase is consumed, saved through SPUtil
 * under the current user id, and then reported with HttpService.payNotify. A saved record is
 * deleted only when the server accepts it; unreported records are retried one at a time, 10
 * seconds apart, by the _payNotify runnable on _handler, and afterEnterGame also retries them.
 * init must run first because it creates both _handler and the processor.
 */
package com.torsatix.funsdkoversea;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.alibaba.fastjson.JSONArray;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseState;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.torsatix.funsdkcommon.ConfigMgr;
import com.torsatix.funsdkcommon.FunSDKCode;
import com.torsatix.funsdkcommon.FunUtils;
import com.torsatix.funsdkcommon.HttpService;
import com.torsatix.funsdkcommon.IFunSDKCallBack;
import com.torsatix.funsdkcommon.LogUtil;
import com.torsatix.funsdkcommon.SPUtil;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleIAP implements BillingProcessor.IBillingHandler {

    private static GoogleIAP instance = new GoogleIAP();
    /**
     * Receives PM_ON_PAY_RESULT messages as JSON strings once the server confirms an order.
     */
    private IFunSDKCallBack _callback;

    private GoogleIAP() {
    }

    public static GoogleIAP getInstance() {
        return instance;
    }

    private Activity _context;
    //GooglePlay API
    private BillingProcessor _bp;
    private static String TAG = "GoogleIAP";
    /**
     * Order id from the latest pay call. onProductPurchased attaches it to the purchase, so it
     * belongs to the right order only while one purchase is in flight.
     */
    private String _payOrderId = "";
    private boolean _isPaying = false;
    /**
     * Read from ConfigMgr only while empty, so the key survives onDestroy and a later init reuses
     * it.
     */
    private String _payKey = "";

    public void init(Activity activity, IFunSDKCallBack callback) {
        LogUtil.e("google pay init:");
        // Returns early while an earlier init is still active; onDestroy clears _context so init
        // can run again.
        if (null != _context)
            return;
        // The runnable is created once and reused, so removeCallbacks can cancel a retry queued by
        // an earlier session before a new Handler replaces the old one.
        if(null == _payNotify) {
            _payNotify = new Runnable() {
                @Override
                public void run() {
                    reNotifyAnyProduct();
                }
            };
        }
        if(null != _handler) {
            _handler.removeCallbacks(_payNotify);
        }
        // A no-argument Handler binds to the calling thread's looper, so the retries that
        // payNotify posts run on the thread that called init.
        _handler = new Handler();

        _context = activity;
        _callback = callback;

        if(_payKey.isEmpty()) {
            _payKey = ConfigMgr.getGooglePayKey();
        }

        LogUtil.i(TAG + ", google pay key:" + _payKey);
        _bp = BillingProcessor.newBillingProcessor(_context, _payKey, this);
        //初始化
        _bp.initialize();

        LogUtil.i(TAG + "isIabServiceAvailable:" + BillingProcessor.isIabServiceAvailable(_context));
        LogUtil.i(TAG + "isOneTimePurchaseSupported:"+ _bp.isOneTimePurchaseSupported());

        //如果需要获取商品详情信息 可以调用一下方法
        SkuDetails sku = _bp.getPurchaseListingDetails("fishing.fever.simulator.catching.free.android.gem001");
        if(null != sku){
            LogUtil.i(TAG + "google pay:%s" + sku.toString());
        }
    }

    public void logout() {
        // Cancels any queued retry. The saved records stay stored under the user id and are picked
        // up by the next reNotifyAnyProduct.
        if(null != _handler) {
            _handler.removeCallbacks(_payNotify);
        }
    }

    public void afterEnterGame() {
        reNotifyAnyProduct();
    }

    public void reNotifyAnyProduct() {
        // Cancels any queued retry first so that two retry chains never run at once. Because of
        // the break, only the first saved record is reported; payNotify queues the next one after
        // the server accepts it. With records A and B saved, A is sent now and B about 10 seconds
        // after A succeeds.
        if(null != _handler) {
            _handler.removeCallbacks(_payNotify);
        }

        List<PayInfo> payInfos = getPayInfos();
        if(null != payInfos && payInfos.size() > 0) {
            for (PayInfo v : payInfos) {
                payNotify(v.getResponseData(), v.getSig(), v.getOrderId(), v.getProductId(), false);
                break;
            }
        }
    }

    public void pay(final String productId, final String orderId) {
        LogUtil.i(TAG + "start pay:" + productId + "," + orderId);
        // Without a processor, for example before init or after onDestroy, the user gets the
        // not-initialized toast and nothing starts.
        if(null == _bp) {
            LogUtil.i(TAG + " bp is null");
            FunUtils.showToast(R.string.str_fun_sdk_pay_not_init);
            return;
        }
        boolean isOneTimePurchaseSupported = _bp.isOneTimePurchaseSupported();
        boolean isInitialized = _bp.isInitialized();
        LogUtil.i(TAG + " isOneTimePurchaseSupported:" + isOneTimePurchaseSupported);
        // An uninitialized processor gets one more initialize call. If it still reports not
        // initialized, the user sees the same toast and no purchase starts.
        if(!isInitialized) {
            _bp.initialize();
        }
        if(_bp.isInitialized()) {
            // Only one purchase may be in flight. The flag is cleared in onProductPurchased and
            // onBillingError, not here.
            if(_isPaying) {
                FunUtils.showToast(R.string.str_fun_sdk_pay_paying);
                return;
            }
            _isPaying = true;

            _payOrderId = orderId;
            _bp.purchase(_context, productId, orderId);
        } else {
            FunUtils.showToast(R.string.str_fun_sdk_pay_not_init);
        }
    }

    /**
     * need call in main activity's onActivityResult
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false when the processor is gone so the caller can handle the result itself;
        // otherwise the processor decides whether the request code was its own.
        if (_bp == null)
            return false;

        return _bp.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * You should call this method in onDestroy method of your activity.
     */
    public void onDestroy() {
        // Releases the billing service and drops the activity; _handler and any retry already
        // queued on it are left as they are.
        if (_bp != null)
            _bp.release();
        _bp = null;
        _context = null;
    }

    private Handler _handler = null;
    /**
     * Sends the signed purchase to the server. isNewPay only picks the toast: success for a fresh
     * purchase, recovery for a retried one. On success, the record is removed before the game is
     * told, and another retry is queued only if records remain.
     */
    private void payNotify(final String responseData, final String sig, final String orderId,
                           final String productId, final boolean isNewPay) {
        LogUtil.w("pay notify");
        HttpService.payNotify(responseData, sig, orderId, success -> {
            if(success) {
                removePayInfo(orderId);
                if(isNewPay) {
                    FunUtils.showToast(R.string.str_fun_sdk_pay_notify_success);
                } else {
                    FunUtils.showToast(R.string.str_fun_sdk_pay_recovery);
                }

                LogUtil.i(TAG + "pay notify success");
                JSONObject jsonMsg = new JSONObject();
                try {
                    jsonMsg.put("msgType", FunSDKCode.PM_ON_PAY_RESULT);//玩家充值
                    jsonMsg.put("productId", productId);
                    jsonMsg.put("orderId", orderId);
                    _callback.invoke(jsonMsg.toString());
                } catch (JSONException e) {
                    LogUtil.e(TAG + "JSONObject:", e);
                }

                // Storage is read again after removePayInfo to find out whether more unreported
                // orders are waiting.
                List<PayInfo> payInfos = getPayInfos();
                if(null != payInfos && payInfos.size() > 0) {
                    _handler.postDelayed(_payNotify, 10 * 1000);//10秒后通知下一个未完成的支付
                }
            } else {
                //失败 10秒后重试
                LogUtil.i(TAG + "pay notify failed");
                if(isNewPay) {
                    FunUtils.showToast(R.string.str_fun_sdk_pay_notify_failed);
                }
                // A failed report shows a toast only for fresh purchases, but the loop retries
                // every 10 seconds until the server accepts or logout cancels it.
                _handler.postDelayed(_payNotify, 10 * 1000);
            }
        });
    }

    /**
     * Records are keyed by user id, so each account keeps its own list of unreported orders.
     */
    private String getPaySaveKey() {
        return FunSDKOversea.This.getUserId();
    }

    private static final String SaveKey = "_last_pay_proudctIds";
    /**
     * Appends a record to the stored JSON array, or starts a one-element list when nothing is
     * stored. An order that is already stored gets appended again rather than merged. Parse or
     * write exceptions are only logged, and then the purchase is still reported but not kept for
     * retry.
     */
    private void saveLastPay(String productId, String responseData, String sig, String orderId) {
        // Locking the instance stops this read-modify-write from interleaving with removePayInfo's
        // and losing a record.
        synchronized (this) {
            boolean handled = false;
            PayInfo payInfo = new PayInfo();
            payInfo.setProductId(productId);
            payInfo.setOrderId(orderId);
            payInfo.setResponseData(responseData);
            payInfo.setSig(sig);

            List<PayInfo> payInfos = null;
            String savedPayInfos = SPUtil.getString(getPaySaveKey());
            try {
                if (!FunUtils.isStringEmpty(savedPayInfos)) {
                    payInfos = JSONArray.parseArray(savedPayInfos, PayInfo.class);
                    payInfos.add(payInfo);
                    handled = true;
                }

                if (!handled) {
                    payInfos = Arrays.asList(payInfo);
                }

                if (payInfos.size() > 0) {
                    String jsonArrayStr = JSONArray.toJSONString(payInfos);
                    if (!FunUtils.isStringEmpty(jsonArrayStr)) {
                        SPUtil.put(getPaySaveKey(), jsonArrayStr);
                    }
                }
            } catch (Exception e) {
                LogUtil.e(e.toString());
            }
        }
    }

    private void removePayInfo(String orderId)
    {
        // Drops the first record whose orderId matches; the break right after remove ends the
        // for-each before it walks the changed list. An emptied list deletes the key, while a
        // missing or unreadable list leaves storage untouched.
        synchronized (this) {
            List<PayInfo> payInfos = getPayInfos();
            LogUtil.i(TAG + ",remove payInfo orderId:" + orderId + "; " + payInfos);
            if (null != payInfos && payInfos.size() > 0) {
                for (PayInfo v : payInfos) {
                    if (orderId.equals(v.getOrderId())) {
                        LogUtil.i(TAG + ",remove payInfo:" + orderId + ", list:" + payInfos);
                        payInfos.remove(v);
                        LogUtil.i(TAG + ",remove payInfo:" + orderId + ", list:" + payInfos);
                        break;
                    }
                }

                if (payInfos.size() > 0) {
                    String jsonArrayStr = JSONArray.toJSONString(payInfos);
                    if (!FunUtils.isStringEmpty(jsonArrayStr)) {
                        SPUtil.put(getPaySaveKey(), jsonArrayStr);
                    }
                } else {
                    SPUtil.remove(getPaySaveKey());
                }
            }
        }
    }

    /**
     * Returns null when nothing is stored or the stored text fails to parse, so callers check for
     * null as well as size.
     */
    private List<PayInfo> getPayInfos() {
        List<PayInfo> payInfos = null;
        String savedPayInfos = SPUtil.getString(getPaySaveKey());
        if (!FunUtils.isStringEmpty(savedPayInfos)) {
            try {
                payInfos = JSONArray.parseArray(savedPayInfos, PayInfo.class);
                LogUtil.i(TAG + "getPayInfo:" + payInfos.toString());
            } catch (com.alibaba.fastjson.JSONException e) {
                LogUtil.e(e.toString());
            }
        }
        return payInfos;
    }

    private Runnable _payNotify;

    /**
     * Saves the record before reporting it so that a failed or interrupted report can be retried
     * later. Consuming the purchase right away lets the same product be bought again. Any purchase
     * state other than purchased only shows the failure toast.
     */
    @Override
    public void onProductPurchased(String productId, TransactionDetails purchaseInfo) {
        _isPaying = false;
        LogUtil.i(TAG + " onProductPurchased purchaseData:" + purchaseInfo.purchaseInfo.responseData);
        if (purchaseInfo.purchaseInfo.purchaseData.purchaseState == PurchaseState.PurchasedSuccessfully) {
            boolean consumeResult =_bp.consumePurchase(productId);
            LogUtil.w(TAG + ",consumeResult " + consumeResult);
            LogUtil.w(TAG + ",playload:" + purchaseInfo.purchaseInfo.purchaseData.developerPayload);
            saveLastPay(productId, purchaseInfo.purchaseInfo.responseData, purchaseInfo.purchaseInfo.signature, _payOrderId);
            payNotify(purchaseInfo.purchaseInfo.responseData, purchaseInfo.purchaseInfo.signature, _payOrderId, productId, true);
        } else {
            FunUtils.showToast(R.string.str_fun_sdk_pay_failed);
        }
    }

    @Override
    public void onPurchaseHistoryRestored() {

    }

    /**
     * Clears _isPaying so the user can try again, and shows the failure text followed by the
     * numeric error code.
     */
    @Override
    public void onBillingError(int errorCode, Throwable error) {
        _isPaying = false;
        FunUtils.showToast(_context.getString(R.string.str_fun_sdk_pay_failed_code) + errorCode);
        if (null != error)
            LogUtil.e("pay error:" + error.getMessage());
    }

    @Override
    public void onBillingInitialized() {
        LogUtil.w(TAG + ",onBillingInitialized");
    }

    public void getProductList() {

    }

    /**
     * Bean that fastjson stores as JSON through its getters and setters. toString shows only the
     * order id, so logs of the list carry no signature or purchase data.
     */
    public static class PayInfo {
        public void setProductId(String productId) {
            this.productId = productId;
        }
        private String productId;

        public String getProductId() {
            return this.productId;
        }

        public void setOrderId(String orderId) {
            this.orderId = orderId;
        }
        private String orderId;

        public String getOrderId() {
            return this.orderId;
        }

        public void setResponseData(String responseData) {
            this.responseData = responseData;
        }

        private String responseData;

        public String getResponseData() {
            return this.responseData;
        }

        public void setSig(String sig) {
            this.sig = sig;
        }

        private String sig;

        public String getSig() {
            return this.sig;
        }

        @Override
        public String toString() {
            return "PayInfo{" +
                    "orderId='" + orderId + '\'' +
                    '}';
        }
    }
}
