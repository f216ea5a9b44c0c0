/*
 * An invite-check reply with no fields beyond the inherited code and message.
 */
package com.zalsavik.vas3gapi.entity;

public class CheckInvite extends Result {
}
