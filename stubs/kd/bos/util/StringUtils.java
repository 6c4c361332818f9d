// Stand-in of the kd.bos platform: the same string checks under the util package.
package kd.bos.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
