package com.tencent.ysdk.module.user;

/** Stand-in for YSDK's friend relation result. */
public class UserRelationRet {
}
