// Stand-in of the kd.bos platform: a form view, as its plug-ins see it.
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    IFormView getParentView();

    IFormView getView(String pageId);

    String getPageId();

    IPageCache getPageCache();

    <T extends Control> T getControl(String key);

    void showTipNotification(String message);

    void updateControlMetadata(String key, Map<String, Object> config);

    void setEnable(Boolean value, String... keys);

    void setEnable(Boolean value, int row, String... keys);

    void setVisible(Boolean value, String... keys);

    void sendFormAction(IFormView view);

    void cacheFormShowParameter();

    void updateView();
}
