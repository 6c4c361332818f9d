package kd.bos.ext.scmc.reservation.validation;

import kd.bos.entity.operate.result.OperateErrorInfo;

/**
 * 预留释放的提示信息。
 */
public class ReserveOperateErrorInfo extends OperateErrorInfo {
}
