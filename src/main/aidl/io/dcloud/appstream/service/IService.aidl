package io.dcloud.appstream.service;

interface IService {
	String getInfo();
	void startStreamApp(String appid, String name, String extras);
}
