/*
 * An activation reply that adds no fields, so only code and message are read from it.
 */
package com.zalsavik.vas3gapi.entity;

public class ParticipantActivation extends Result {
}
