/*
 * Empty subclass, so payment callback handling is inherited entirely from its superclass.
 */
package com.torvemex.recycle.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity
  extends AbsWXPayCallbackActivity
{}
