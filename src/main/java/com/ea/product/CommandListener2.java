package com.ea.product;

import unnamed.CommandHandler;

// 控制器实现的命令监听接口, 与 CommandHandler 同为 invoke(Object, Object[])
public interface CommandListener2 extends CommandHandler {
}
