/*
 * Names the ways a permission request can be refused.
 */
package com.zaldedor.fphiwidgetcore;

/**
 * Outcomes of a permission request, handed back under the "permission" extra.
 */
public class WidgetPermissions {
    public enum PermissionResultType {
        Camera_Denied,
        Settings_Denied
    }
}
