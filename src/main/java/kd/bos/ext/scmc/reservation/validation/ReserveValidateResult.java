package kd.bos.ext.scmc.reservation.validation;

import kd.bos.entity.validate.ValidateResult;

/**
 * 预留释放的校验结果，加在操作结果的 releaseReserve 下。
 */
public class ReserveValidateResult extends ValidateResult {
}
