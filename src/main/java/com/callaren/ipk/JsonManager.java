/*
 * Declares conversions from server JSON strings into User, Pet and Field objects and into lists of
 * Field objects for a set of fields and for a ranking. Each method ignores its argument and
 * returns null, so callers get null for any input.
 */
package com.callaren.ipk;

import com.callaren.ipk.model.Field;
import com.callaren.ipk.model.Pet;
import com.callaren.ipk.model.User;

import java.util.List;

/**
 * 解析从服务器返回的Json数据
 * */
public class JsonManager {

	
	/**
	 *获取用户信息 
	 * */
	public User toUser(String jsonStr){
		User user=null;
		
		
		return user;
	}
	
	
	/**
	 * 获取宠物信息
	 * */
	public Pet getPet(String jsonStr){
		Pet pet=null;
		
		
		return pet;
	}
	
	
	/**
	 * 获取场地信息
	 * */
	public Field getField(String jsonStr){
		Field field=null;
		return field;
	}
	
	
	/**
	 * 根据某点和范围取得一系列场地信息
	 * */
	public List<Field> getFields(String jsonStr){
		List<Field> fields=null;
		
		return fields;
	} 
	
	
	
	/**
	 * 得到排名
	 * */
	public List<Field> getRank(String jsonStr){
		List<Field> fields=null;
		
		return fields;
	}
	
}
