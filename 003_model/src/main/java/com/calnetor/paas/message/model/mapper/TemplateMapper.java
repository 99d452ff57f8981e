/*
 * MyBatis mapper for message templates keyed by a Long templateId, with count, delete, insert,
 * select and update by primary key or by TemplateExample criteria. It has no WithBLOBs variants,
 * so every method uses the single Template type.
 */
package com.calnetor.paas.message.model.mapper;

import com.calnetor.paas.message.model.entity.Template;
import com.calnetor.paas.message.model.entity.TemplateExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.session.RowBounds;

public interface TemplateMapper {
    int countByExample(TemplateExample example);

    int deleteByExample(TemplateExample example);

    int deleteByPrimaryKey(Long templateId);

    int insert(Template record);

    int insertSelective(Template record);

    /**
     * MyBatis applies the RowBounds offset and limit to this query's result.
     */
    List<Template> selectByExampleWithRowbounds(TemplateExample example, RowBounds rowBounds);

    List<Template> selectByExample(TemplateExample example);

    Template selectByPrimaryKey(Long templateId);

    int updateByExampleSelective(@Param("record") Template record, @Param("example") TemplateExample example);

    int updateByExample(@Param("record") Template record, @Param("example") TemplateExample example);

    int updateByPrimaryKeySelective(Template record);

    int updateByPrimaryKey(Template record);
}
