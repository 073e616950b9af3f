/*
 * Subclass of BTTransport built from a BTCapDTO; it inherits everything except disconnectFromCap,
 * which it overrides to do nothing.
 */
package com.tordaro.blue;

import android.content.Context;

import com.tordaro.blue.database.BTCapDTO;

public class BTMillivoltTransport extends BTTransport {
	private static final String	TAG	= "BTMillivoltTransport";

	public BTMillivoltTransport(Context context, BTCapDTO btCapDTO) {
		super(context, btCapDTO);
	}

	@Override
	public void disconnectFromCap() {}
}
