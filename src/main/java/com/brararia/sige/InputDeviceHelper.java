/*
 * Reads input-device data from the platform: one method ORs together the source flags of every
 * attached device, and the other reports each motion axis range of one device to native code.
 */
package com.brararia.sige;

import android.view.InputDevice;

import java.util.List;

public class InputDeviceHelper {
	private final static String TAG = "InputDeviceHelper";
	
	static int getInputSources()
	{
		int result = 0;
		
		final int [] deviceIds = InputDevice.getDeviceIds();
		for (int i=0; i<deviceIds.length; ++i)
		{
			InputDevice device = InputDevice.getDevice(deviceIds[i]);
			if (device!=null)
			{
				int src = device.getSources();
				// Only positive masks are merged, so a device reporting zero or a negative value
				// adds nothing.
				if (src>0)
					result |= src;
			}
		}
		
		return result;
	}
	
	static private native void onAxisInfo(int id, float min, float max, float res);
	
	static void getMotionRanges(InputDevice device)
	{
		if (device!=null)
		{
			List<InputDevice.MotionRange> ranges = device.getMotionRanges();
			for (int i=0; i<ranges.size(); ++i)
			{
				InputDevice.MotionRange range = ranges.get(i);
				// make sure resolution not less than 0.1
				float res = range.getFlat()+range.getFuzz();
				if (res<0.1f)
					res = 0.1f;
				
				onAxisInfo(range.getAxis(), range.getMin(), range.getMax(), res);
			}
		}
	}
}
