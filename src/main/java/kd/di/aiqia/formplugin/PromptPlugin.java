/*
 * Runs fixed sample calls against the customer and material services when a user clicks buttons on
 * the tbmain toolbar. registerListener subscribes this plugin to that toolbar, and itemClick then
 * maps each clicked item key to one of six methods. Each of those methods creates its own service
 * instance and passes hard-coded arguments. Results are printed to standard output or discarded,
 * and no form data is read or written.
 */
package kd.di.aiqia.formplugin;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.di.aiqia.business.client.CustomerService;
import kd.di.aiqia.business.material.MaterialService;
import kd.di.aiqia.common.entity.chat.MessageData;

public class PromptPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this listener, itemClick would never be called for the toolbar buttons, so none
        // of the sample calls could run.
        Toolbar toolbar = this.getControl("tbmain");
        toolbar.addItemClickListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Keys not listed here fall through the switch and do nothing. A null key would throw
        // NullPointerException, because Java switches on String call hashCode.
        switch (key) {
            case "baritemap": {
                createClient();
                break;
            }
            case "baritemap1": {
                query();
                break;
            }
            case "baritemap2": {
                test();
                break;
            }
            case "baritemap3": {
                test1();
                break;
            }
            case "baritemap4": {
                test2();
                break;
            }
            case "baritemap5": {
                test3();
                break;
            }
        }
    }

    private void test2() {
        CustomerService customerService = new CustomerService();
        // The returned MessageData is serialized with fastjson only so that it can be printed.
        MessageData messageData = customerService.queryCustomer("");
        String json = JSON.toJSONString(messageData);
        System.out.println(json);
    }

    public void createClient() {
        CustomerService customerService = new CustomerService();
        customerService.createCustomer("Sample Customer", "13800000000", "No. 1 Example Road, Example District, Example City.");
    }

    public void query() {
        // Both filters are passed together to load, which asks for one page of ten bd_customer
        // rows, newest modifytime first, and reads only the four listed fields.
        QFilter statusFilter = new QFilter("status", "=", "C");
        int pageNo = 1;
        int pageSize = 10;
        QFilter nameFilter = new QFilter("name", "like", "mbnb客户");
        DynamicObject[] customers = BusinessDataServiceHelper.load("bd_customer", // 表单标识
                "name,number,bizpartner_phone,bizpartner_address", // 返回字段
                new QFilter[]{statusFilter, nameFilter}, // 过滤条件
                "modifytime desc", pageNo, pageSize);
        // An empty result skips the loop. Otherwise only the primary key of each row is printed.
        if (customers.length > 0) {
            for (DynamicObject d : customers) {

                System.out.println(d.getPkValue());

            }
        }
    }

    public void test() {
        CustomerService customerService = new CustomerService();
        customerService.parseInput("示例科技有限公司 13800000000 示例市示例区示例路1号");
    }

    public void test1() {
        List<Long> ids = new ArrayList<>();
        ids.add(2032703343650019328L);
        ids.add(1938381129480640512L);
        MaterialService materialService = new MaterialService();
        materialService.queryMaterials(ids);
    }

    public void test3() {
        MaterialService materialService = new MaterialService();
        materialService.queryMaterialByParam("lwf999888", "lwf999888po",
                "阿玛尼");
    }
}
