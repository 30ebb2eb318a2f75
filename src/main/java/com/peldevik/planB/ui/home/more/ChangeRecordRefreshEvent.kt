/*
 * Carries no data; posting one makes a ChangeRecordFragment that has a view reload its records.
 */
package com.peldevik.planB.ui.home.more

class ChangeRecordRefreshEvent
