/*
 * Drives an info-collection bill's data-acceptance panel and its hyperlink button. afterBindData
 * hides the acceptflex panel when the onboarding bill service reports that the candidate can
 * operate; otherwise it shows the panel only for the three acceptance statuses. click maps the
 * same three statuses to an acceptance form id and opens that form on a new main tab with this
 * record's id.
 */
package kd.hr.hom.formplugin.web.activity;

import java.text.MessageFormat;
import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdBillDomainService;
import kd.hr.hom.common.enums.AcceptManageEnum;

public class CollectActivityAcceptPlugin extends HRCoreBaseBillEdit {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click never receives the hyperlink button.
        this.addClickListeners("hyperlink");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Long onboardId=getModel().getDataEntity().getLong("onboard.id");
        // When this is true, the panel is hidden whatever the acceptance status.
        boolean isEnroll= IOnbrdBillDomainService.getInstance().isCanOperate(onboardId);
        if(isEnroll){
            this.getView().setVisible(Boolean.FALSE, new String[]{"acceptflex"});
            return;
        }
        String acceptStatus=this.getModel().getDataEntity().getString("acceptstatus");
        if(AcceptManageEnum.ACCEPTMANAGEING.getStatus().equals(acceptStatus)||AcceptManageEnum.ACCEPTMANAGEUNPASS.getStatus().equals(acceptStatus)||AcceptManageEnum.ACCEPTMANAGEPASS.getStatus().equals(acceptStatus)){
            this.getView().setVisible(Boolean.TRUE, new String[]{"acceptflex"});
        }else{
            this.getView().setVisible(Boolean.FALSE, new String[]{"acceptflex"});
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        // Only the button keyed hyperlink reacts; any other source returns.
        if (!(source instanceof Button)) {
            return;
        }
        Button button = (Button) source;
        if (!"hyperlink".equals(button.getKey())) {
            return;
        }
        DynamicObject dataEntity = this.getModel().getDataEntity();
        BillShowParameter billShowParameter=new BillShowParameter();
        String billFormId="";
        String acceptStatus=dataEntity.getString("acceptstatus");
        if(AcceptManageEnum.ACCEPTMANAGEING.getStatus().equals(acceptStatus)){
            billFormId="hom_acceptmanageing";
        }else if(AcceptManageEnum.ACCEPTMANAGEPASS.getStatus().equals(acceptStatus)){
            billFormId="hom_acceptmanagepass";
        }else if(AcceptManageEnum.ACCEPTMANAGEUNPASS.getStatus().equals(acceptStatus)){
            billFormId="hom_acceptmanageunpass";
        }else{
            return;
        }
        // The acceptance form is opened on this same record's id, so it shows the current collect
        // record.
        billShowParameter.setPkId(dataEntity.getLong("id"));
        String candidateName = dataEntity.getString("onboard.name");
        billShowParameter.setCaption(MessageFormat.format(ResManager.loadKDString("资料验收-{0}", "ACCEPTMANAGE_5", "hr-hom-formplugin"), candidateName));
        billShowParameter.setFormId(billFormId);
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(billShowParameter);
    }

}
