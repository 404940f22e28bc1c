/*
 * GPT action that passes its parameter map to MaterialExtService.queryKnowledgeData and returns
 * that service's map as the result; the action name is not used.
 */
package kd.di.aiqia.formplugin.material;

import java.util.Map;

import kd.bos.form.gpt.IGPTAction;
import kd.di.aiqia.business.material.MaterialExtService;

/**
 * 功能描述：物料知识查询
 *
 */
public class MaterialPropKnowQueryPlugin implements IGPTAction {

    private MaterialExtService materialExtService = new MaterialExtService();

    @Override
    public Map<String, String> invokeAction(String actionName, Map<String, String> map) {

        return materialExtService.queryKnowledgeData(map);

    }

}
