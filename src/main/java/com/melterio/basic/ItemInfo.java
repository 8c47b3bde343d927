/*
 * Serializable description of one file or folder entry, with nested types for cloud-folder
 * details, permissions, invitation settings and allowed actions. The size and the flags use boxed
 * types, so each of them may be null. ActionsAllowed nests InvitePermissions, which nests
 * InvitationSettings.
 */
package com.melterio.basic;

import java.io.Serializable;
import java.util.Date;

@SuppressWarnings("serial")
public class ItemInfo implements Serializable {

    public String name;
    public String href;

    public String extension;
    public Date lastModified;
    public String lastActionUser;
    public String lastActionType;
    public Long size;
    public Boolean hasLinks;
    public Boolean isFolder;
    public Boolean isShared;
    public Permission permission;
    public CloudFolderInfo cloudFolderInfo;

    public Boolean isCompleted;
    public ActionsAllowed actionsAllowed;
    public String scope;
    public Boolean isAttachmentsFolder;
    public Boolean isDeleted;

    /**
     * isShared and passphraseProtected hold strings rather than booleans, so they are compared or
     * parsed as text.
     */
    public static class CloudFolderInfo implements Serializable {
        public String name;
        public String uid;
        public String ownerUid;
        public String type;
        public String ownerFriendlyName;
        public String isShared;
        public String passphraseProtected;
        public String groupUid;
    }

    /**
     * Each label is spelled the same as its constant, so toString and name() give the same text.
     */
    public enum Permission {
        None("None"),
        ReadWrite("ReadWrite"),
        ReadOnly("ReadOnly");

        private final String permission;

        Permission(String permission) {
            this.permission = permission;
        }

        @Override
        public String toString() {
            return permission;
        }
    }

    /**
     * toString gives a lower-camel label that differs from name(): for example, PublicLink prints
     * as "publicLink" and TextMessage as "textMessage".
     */
    public enum DefaultProtectionLevels {
        PublicLink("publicLink"),
        TextMessage("textMessage"),
        Email("email");

        private final String defaultProtectionLevels;

        DefaultProtectionLevels(String defaultProtectionLevels) {
            this.defaultProtectionLevels = defaultProtectionLevels;
        }

        @Override
        public String toString() {
            return defaultProtectionLevels;
        }
    }

    public static class InvitationSettings implements Serializable {
        public long inviteLifetime;
        public boolean allowCollaboratorsToReshareContent;
        public DefaultProtectionLevels defaultProtectionLevels;
        public long allowedFrequentContactsTime;
    }

    public static class InvitePermissions implements Serializable {
        public InvitationSettings invitationSettings;
        public Permission allowedAccess;
    }

    /**
     * When built with new, every boolean starts false and invitePermissions starts null until set.
     */
    public static class ActionsAllowed implements Serializable {
        public boolean delete;
        public boolean allowShowDeleted;
        public boolean copy;
        public boolean move;
        public boolean createFile;
        public boolean createFolder;
        public boolean createPublicLink;
        public boolean download;
        public InvitePermissions invitePermissions;
    }
}
