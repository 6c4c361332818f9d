// Stand-in of the kd.bos platform: the level of a validation message.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error
}
