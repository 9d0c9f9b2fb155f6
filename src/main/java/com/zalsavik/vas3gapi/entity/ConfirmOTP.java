package com.zalsavik.vas3gapi.entity;

/**
 * The answer to an OTP confirmation; it carries the common fields only.
 */
public class ConfirmOTP extends Result {
}
