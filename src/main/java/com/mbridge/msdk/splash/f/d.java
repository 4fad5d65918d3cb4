/*
 * Turns a JSON network reply for splash ad requests into callbacks for subclasses, building on the
 * generic f_2 response handler. onSuccess picks a path by responseMode. In mode 0, a status of 1
 * leads to parsing the campaign unit on a background executor, and the unit goes with the response
 * headers to a(headers, unit). In mode 1, the unit is parsed on the calling thread and its frame
 * list goes to a(frames). A non-1 status, a mode-1 unit without frames, or a network error is
 * reported through b(code, message). The unit id set through a(String) is read at parse time and
 * passed to the parser on both paths.
 */
package com.mbridge.msdk.splash.f;

import android.text.TextUtils;

import com.mbridge.msdk.foundation.entity.CampaignUnit;
import com.mbridge.msdk.foundation.same.net.f_2;
import com.mbridge.msdk.foundation.same.net.k;
import com.mbridge.msdk.foundation.tools.ad;
import com.mbridge.msdk.out.Frame;

import java.util.List;

import org.json.JSONObject;

public abstract class d extends f_2<JSONObject> {
   private static final String TAG = d.class.getSimpleName();
   // 0: campaign response, parsed on a worker thread; 1: frame response
   private int responseMode;
   private String unitId;

   public final void a(String unitId) {
      this.unitId = unitId;
   }

   @Override
   public void onPreExecute() {
      super.onPreExecute();
   }

   @Override
   public void onSuccess(k<JSONObject> response) {
      super.onSuccess(response);
      // A null response or a null response.b ends processing here, and no callback fires.
      if (response != null && response.b != null) {
         int status;
         final List<com.mbridge.msdk.foundation.same.net.d.b> headers;
         final JSONObject json;
         if (this.responseMode == 0) {
            headers = response.b.b;
            json = response.c;
            status = json.optInt("status");
            if (1 == status) {
               // The request time is recorded only for replies with status 1, and before parsing
               // starts.
               this.calcRequestTime(System.currentTimeMillis());
               // The version, headers and json are captured in final locals so the runnable can
               // read them after onSuccess has returned. A version of "v5" selects the V5 parser,
               // and any other value uses the default parser.
               final String version = json.optString("version");
               // The campaign unit is parsed on a background executor
               com.mbridge.msdk.foundation.same.f.b.b().execute(new Runnable() {
                  public final void run() {
                     CampaignUnit unit;
                     if ("v5".equals(version)) {
                        unit = CampaignUnit.parseV5CampaignUnit(json.optJSONObject("data"), d.this.unitId);
                     } else {
                        unit = CampaignUnit.parseCampaignUnit(json.optJSONObject("data"), d.this.unitId);
                     }

                     // This runs on the executor thread, so subclass implementations of a(headers,
                     // unit) are not called on the thread that delivered onSuccess.
                     d.this.a(headers, unit);
                  }
               });
            } else {
               this.b(status, json.optString("msg"));
            }
         } else {
            if (this.responseMode == 1) {
               List<com.mbridge.msdk.foundation.same.net.d.b> responseHeaders = response.b.b;
               JSONObject body = response.c;
               int responseStatus = body.optInt("status");
               if (1 == responseStatus) {
                  this.calcRequestTime(System.currentTimeMillis());
                  CampaignUnit unit;
                  if ("v5".equals(body.optString("version"))) {
                     unit = CampaignUnit.parseV5CampaignUnit(body.optJSONObject("data"), this.unitId);
                  } else {
                     unit = CampaignUnit.parseCampaignUnit(body.optJSONObject("data"), this.unitId);
                  }

                  // Success requires a non-null unit with at least one frame. Otherwise a status-1
                  // reply still ends in b(1, msg).
                  if (unit != null && unit.getListFrames() != null && unit.getListFrames().size() > 0) {
                     List<Frame> frames = unit.getListFrames();
                     this.a(frames);
                     // saveRequestTime receives the frame count, for example 3 for a unit with
                     // three frames.
                     this.saveRequestTime(frames.size());
                  } else {
                     String msg;
                     if (unit != null) {
                        msg = unit.getMsg();
                     } else {
                        msg = null;
                     }

                     // The unit's own message is preferred. The top-level "msg" field is used when
                     // the unit is null or its message is null or empty.
                     if (TextUtils.isEmpty(msg)) {
                        msg = body.optString("msg");
                     }

                     this.b(responseStatus, msg);
                  }
               } else {
                  this.b(responseStatus, body.optString("msg"));
               }
            }

         }
      }
   }

   @Override
   public void onError(com.mbridge.msdk.foundation.same.net.b.a_2 error) {
      // The same code, error.a, is logged and passed to b. The message text is built from the
      // whole error object.
      ad.b(TAG, "errorCode = " + error.a);
      this.b(error.a, com.mbridge.msdk.foundation.same.net.g.a_2.a(error));
   }

   /**
    * Failure callback, with the server status as the code for a reply or the network error code
    * for a failed request.
    */
   public abstract void b(int code, String message);

   public abstract void a(List<Frame> frames);

   public abstract void a(List<com.mbridge.msdk.foundation.same.net.d.b> headers, CampaignUnit unit);
}
