/*
 * Callback that receives each ActionLogInfoEvent fired by ActionLogInfoWrapper.
 */
package net.zalnoren.common.logging;

import java.util.EventListener;

public interface ActionLogInfoListener extends EventListener {

	void onActionLogInfo(ActionLogInfoEvent event);
	
}
