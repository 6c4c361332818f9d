package kd.bos.ext.scmc.operation.changemodel.operation;

import kd.bos.entity.operate.DefaultEntityOperate;

/*
更正撤销操作
 */
public class ReviseUnSubmitOp extends DefaultEntityOperate {

}
