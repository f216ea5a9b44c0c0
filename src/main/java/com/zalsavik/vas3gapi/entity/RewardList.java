/*
 * A reward-list reply with nothing besides the inherited code and message.
 */
package com.zalsavik.vas3gapi.entity;

public class RewardList extends Result {
}
