package com.privirio;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

//Obtient et garde l'identifiant d'enregistrement GCM, avec la version de l'appli qui l'a obtenu
public class GcmRegister
{
	public static final String PROPERTY_REG_ID = "registration_id";
	public static final String PROPERTY_APP_VERSION = "appVersion";
	protected final String TAG = "GcmRegister";
	protected Context context;
	/**
	 * Volatile because the registration thread clears it while onResume reads it on the calling
	 * thread.
	 */
	protected volatile boolean enregistrementEnCours = false;

	public GcmRegister(Context context)
	{
		this.context = context;
	}

	//Les préférences lues par MainActivity.getPreferences
	protected SharedPreferences getPreferences()
	{
		return context.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
	}

	protected int getAppVersion()
	{
		try
		{
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		}
		catch (NameNotFoundException e)
		{
			throw new RuntimeException(e);
		}
	}

	//L'identifiant gardé, ou "" s'il n'y en a pas ou si l'appli a changé de version depuis
	public String getRegistrationId()
	{
		// For example, a stored "1" while versionCode is now 2 gives "", so the next onResume
		// registers again.
		SharedPreferences prefs = getPreferences();
		//gardée en texte, comme les autres préférences que la page peut lire
		if(!prefs.getString(PROPERTY_APP_VERSION, "").equals("" + getAppVersion()))
			return "";
		return prefs.getString(PROPERTY_REG_ID, "");
	}

	public void onResume()
	{
		if(getRegistrationId().length() == 0 && !enregistrementEnCours)
		{
			enregistrementEnCours = true;
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						String regId = GoogleCloudMessaging.getInstance(context).register(context.getString(R.string.gcm_sender_id));
						// The id and the version go in one commit, so a kept id always carries the
						// version that obtained it.
						getPreferences().edit()
							.putString(PROPERTY_REG_ID, regId)
							.putString(PROPERTY_APP_VERSION, "" + getAppVersion())
							.commit();
					}
					catch (IOException e)
					{
						Log.e(TAG, "enregistrement GCM : " + e.getMessage());
					}
					// This is cleared after success and after an IOException alike, so a failed
					// registration is tried again at the next onResume.
					enregistrementEnCours = false;
				}
			}).start();
		}
	}
}
