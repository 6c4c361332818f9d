// Stand-in of the kd.bos platform: the kinds of metadata.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form
}
