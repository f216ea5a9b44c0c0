/*
 * A leaderboard reply that declares no fields beyond the inherited code and message.
 */
package com.zalsavik.vas3gapi.entity;

public class LeaderBoard extends Result {
}
