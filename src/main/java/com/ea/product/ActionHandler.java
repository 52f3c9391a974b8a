package com.ea.product;

import unnamed.CommandHandler;

// 新手引导的动作处理接口, 与 CommandHandler 同为 invoke(Object, Object[])
public interface ActionHandler extends CommandHandler {
}
