/*
 * Empty subclass, so all callback handling is inherited unchanged from its superclass.
 */
package com.torvemex.recycle.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXCallbackActivity;

public class WXEntryActivity
  extends AbsWXCallbackActivity
{}
