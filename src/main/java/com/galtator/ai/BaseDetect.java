/*
 * Abstract detector: init readies it with an Android context, and detector maps a bitmap to text.
 */
package com.galtator.ai;

import android.content.Context;
import android.graphics.Bitmap;

import org.json.JSONException;

public abstract class BaseDetect {

	public abstract void init(Context context);

	public abstract String detector(Bitmap bitmap) throws JSONException;
}
