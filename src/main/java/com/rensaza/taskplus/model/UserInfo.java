package com.rensaza.taskplus.model;

/**
 * Profile data exchanged with the server: posted as JSON by HttpUtil.changeProfile and returned
 * as a list by /account/ListByPhones, where the items are used as Account. Not stored.
 */
public class UserInfo extends Account {
}
