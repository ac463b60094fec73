/*
 * Supplies the app's PositionProvider: a GooglePositionProvider bound to the given context and
 * listener.
 */
package com.alvatia.infocare.google;

import android.content.Context;

import com.alvatia.infocare.PositionProvider;

public class PositionProviderFactory {
	public static PositionProvider create(Context ctx,
			PositionProvider.PositionListener listener) {
		return new GooglePositionProvider(ctx, listener);
	}
}
