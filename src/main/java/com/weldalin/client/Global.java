/*
 * Holds process-wide static state shared across screens. This covers the names of the service
 * actions, the preferences handle, the connected service, one Lock per action, and the user's
 * profile fields. The static block creates one Lock per action, labeled with that action's name.
 * LoginActivity later replaces qStartService with a new Lock, which is why that field is volatile.
 * The two helpers derive answers from the profile fields alone.
 */
package com.weldalin.client;

import android.content.SharedPreferences;

import com.weldalin.client.beans.LatLng;
import com.weldalin.client.beans.Order;
import com.weldalin.client.google.SplashActivity;
import com.weldalin.client.service.ProfiTaxiService;
import com.weldalin.client.utils.Lock;
import com.weldalin.client.utils.PlaySound;

public class Global {

   // service actions
   public static final String ACTION_START_SERVICE = "start_service";
   public static final String ACTION_REG = "reg";
   public static final String ACTION_LOGIN = "login";
   public static final String ACTION_UPDATE = "update";
   public static final String ACTION_TAXI_REQUEST = "taxi_request";
   public static final String ACTION_POST_REVIEW = "post_review";

   /**
    * Must be assigned before any screen reads it; the fragments' hint toasts read and write flags
    * here.
    */
   public static SharedPreferences prefs;
   public static SplashActivity ctxSplashActivity;
   // volatile, as qStartService: threads that wait for the service read both while the main
   // thread connects it
   public static volatile ProfiTaxiService mService;

   public static Lock qReg;
   public static Lock qLogin;
   public static Lock qUpdate;
   public static Lock qTaxiRequest;
   public static volatile Lock qStartService;

   public static PlaySound playSound;

   public static boolean startupMessageChecked;

   // map layers
   public static final int PICKUP_LOCATION_LAYER = 1;

   public static int passenger_id;

   /**
    * Model presentation
    */
   public static String firstname;
   public static String lastname;
   public static String phone;
   private static String name;
   public static String email;
   public static String company;
   public static String city;
   public static String pickupStreet;
   public static LatLng pickupLocation;

   public static LatLng cityCoords;

   static {
      qReg = new Lock(Global.ACTION_REG);
      qLogin = new Lock(Global.ACTION_LOGIN);
      qUpdate = new Lock(Global.ACTION_UPDATE);
      qTaxiRequest = new Lock(Global.ACTION_TAXI_REQUEST);
      qStartService = new Lock(Global.ACTION_START_SERVICE);
   }

   public static Order newOrder;

   /**
    * Returns false when first and last name are both blank, or phone is blank, or email is blank.
    * For example, firstname "Ana" with no lastname but a phone and an email counts as complete.
    */
   public static boolean isUserInfoCompleted() {
      if(((Global.firstname==null || Global.firstname.trim().length()==0) &&
              (Global.lastname==null || Global.lastname.trim().length()==0)) ||
              (Global.phone==null || Global.phone.trim().length()==0) ||
              (Global.email==null || Global.email.trim().length()==0)
              )
         return false;

      return true;
   }

   /**
    * A non-blank name wins. Otherwise it returns first and last name joined by a space, so
    * firstname "Ana" alone gives "Ana " with a trailing space, and all blank gives "".
    */
   public static String getName() {
      if(name != null && name.trim().length() > 0) {
         return name;
      }

      StringBuilder sb = new StringBuilder();
      if(firstname != null && firstname.trim().length() > 0) {
         sb.append(firstname).append(" ");
      }
      if(lastname != null && lastname.trim().length() > 0) {
         sb.append(lastname);
      }

      return sb.toString();
   }

}
