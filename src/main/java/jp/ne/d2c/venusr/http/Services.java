/*
 * Retrofit interface of POST calls for in-app payment coin grant, cancel and confirm, and for push
 * registration. Each call returns Call<String>, which the caller runs to get the raw reply, and
 * each path is resolved against the Retrofit base URL.
 */
package jp.ne.d2c.venusr.http;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface Services {
    @FormUrlEncoded
    @POST("google/payment/addcoin")
    Call<String> googlePaymentAddCoin(
            @Field("productId") String productId,
            @Field("orderId") String orderId,
            @Field("purchaseTime") String purchaseTime,
            @Field("purchaseState") String purchaseState,
            @Field("historyId") String historyId,
            @Field("json") String json,
            @Field("rinfo") String rinfo,
            @Field("version") int version
    );

    @FormUrlEncoded
    @POST("google/payment/cancel")
    Call<String> googlePaymentCancel(@Field("historyId") String historyId);

    @POST("google/payment/confirm")
    Call<String> googlePaymentConfirm();

    @FormUrlEncoded
    @POST("google/push/register")
    Call<String> googlePushRegister(@Field("regId") String regId, @Field("version") int version);

    @FormUrlEncoded
    @POST("google/push/unregister")
    Call<String> googlePushUnregister(@Field("regId") String regId);
}
