/*
 * Stand-in for the NetEase NIM SDK, written for this project's tests.
 */
package com.netease.nimlib.sdk.team.model;

import com.netease.nimlib.sdk.msg.attachment.NotificationAttachment;
import com.netease.nimlib.sdk.msg.constant.NotificationType;
import com.netease.nimlib.sdk.team.constant.TeamFieldEnum;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A team notification carrying the changed fields; getField/getValue give the first of them.
 */
public class UpdateTeamAttachment extends NotificationAttachment {
    private final LinkedHashMap<TeamFieldEnum, Object> fields = new LinkedHashMap<>();

    public UpdateTeamAttachment(Map<TeamFieldEnum, Object> fields) {
        super(NotificationType.UpdateTeam);
        this.fields.putAll(fields);
    }

    public TeamFieldEnum getField() {
        return fields.isEmpty() ? null : fields.keySet().iterator().next();
    }

    public Object getValue() {
        return fields.isEmpty() ? null : fields.values().iterator().next();
    }

    public Map<TeamFieldEnum, Object> getUpdatedFields() {
        return fields;
    }
}
