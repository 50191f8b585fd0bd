package net.zalnoren.common.logging;

import java.util.EventObject;

public class ActionLogInfoEvent extends EventObject {

    private static final long serialVersionUID = -846886054447553926L;

    private ActionLogInfo actionLogInfo;
    
	/**
	 * Constructs a prototypical Event.
	 *
	 * @param source The object on which the Event initially occurred.
	 * @param actionLogInfo The actionLogInfo
	 * 
	 * @throws IllegalArgumentException if source is null.
	 */
	public ActionLogInfoEvent(Object source, ActionLogInfo actionLogInfo) {
		super(source);

		this.actionLogInfo = actionLogInfo;
	}

	public ActionLogInfo getActionLogInfo() {
		return actionLogInfo;
	}

	public void setActionLogInfo(ActionLogInfo actionLogInfo) {
		this.actionLogInfo = actionLogInfo;
	}
}
