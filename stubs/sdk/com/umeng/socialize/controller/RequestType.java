// Stand-in for the Umeng social SDK's request type enum: only the type the app uses.
package com.umeng.socialize.controller;

public enum RequestType {
	SOCIAL
}
