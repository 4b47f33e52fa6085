/*
 * Spring component that returns the cached ClientMongoOpertor for a database name from a static
 * map shared by all instances.
 */
package com.veltelin.config;

import com.veltelin.repositories.ClientMongoOpertor;

import java.util.WeakHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MongoClientTemplates {
	@Autowired
	private MongoBeanConfigure mongoBeanConfigure;
	
	/**
	 * WeakHashMap entries can be dropped once their key string is no longer strongly referenced
	 * elsewhere.
	 */
	protected static final WeakHashMap<String, ClientMongoOpertor> mongoOpertor = new WeakHashMap<String, ClientMongoOpertor>();
	
	
	/**
	 * Returns null when no entry exists for the database.
	 */
	public ClientMongoOpertor getClientMongoOpertor(String database) {
		return mongoOpertor.get(database);
	}
}
