/*
 * Looks up an application's name by its token through the mapper, with an example object that
 * holds the token filter.
 */
package com.calnetor.paas.message.model.dao;

import com.calnetor.paas.message.model.entity.ApplicationInfo;
import com.calnetor.paas.message.model.entity.ApplicationInfoExample;
import com.calnetor.paas.message.model.mapper.ApplicationInfoMapper;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional
public class ApplicationInfoDao {

	@Autowired
	ApplicationInfoMapper applicationInfoMapper;
	
	private static final Logger logger = LoggerFactory.getLogger(ApplicationInfoDao.class);
		
	public String getAPPNameByToken(String token) {
		ApplicationInfoExample example = new ApplicationInfoExample();
		example.createCriteria().andTokenEqualTo(token);
		List<ApplicationInfo> apps = applicationInfoMapper.selectByExample(example);
		// If several rows share the token, the first one the mapper returns is used. With no match
		// the list is empty, so app and then appName stay null and the method returns null instead
		// of throwing.
		ApplicationInfo app = (apps.size()>=1)?apps.get(0):null;
		String appName = null;
		if(app != null)
			appName = app.getName();
		return appName;
	}
}
