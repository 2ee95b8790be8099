/*
 * Runs the device-sharing page's server work through WelrerioService. It loads the users bound to
 * the device's MAC address, shares the device with a user id typed into a dialog, and unbinds a
 * user picked from a popup. Each request shows progress on the activity and dismisses it in both
 * its success and error callbacks. A successful share, or any removal response, reloads the list.
 * A failed load shows an alert and closes the page, while share and remove failures show the error
 * and stay.
 */
package com.welrerio.wifi.activity.ShareDevice;

import app.picker.ValuePickerPopup;
import remote.ErrorConsumer;
import app.user.AppSettings;

import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.StringIds;
import com.welrerio.wifi.WebService.Models.SOUserAccount;
import com.welrerio.wifi.WebService.Models.SoShareDeviceDetail;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.WebService.WelrerioService;

import command.BasePresenter;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

//设备分享presenter
public class ShareDevicePresenter extends BasePresenter {

    /**
     * The same instance is returned by getAccounts and held by the activity. It is only cleared
     * and refilled, never reassigned, so the activity's adapter stays valid.
     */
    private List accounts = new ArrayList();
    private final BaseDeviceInfo deviceInfo;
    /**
     * This is reread from AppSettings "AccountUserID" on every load, with "" as the default.
     */
    private String accountUserId = "";

    public ShareDevicePresenter(BaseDeviceInfo deviceInfo, ShareDeviceActivity activity) {
        super(activity);
        this.deviceInfo = deviceInfo;
    }


    public List getAccounts() {
        return this.accounts;
    }

    /**
     * A null response keeps the previous contents but still refreshes the UI.
     */
    private void onAccountsLoaded(List accounts) {
        /*查找用户*/
        ((ShareDeviceActivity) this.activity).dismissProgress();
        this.accountUserId = AppSettings.getInstance().getString("AccountUserID", "");
        if (accounts != null) {
            this.accounts.clear();
            this.accounts.addAll(accounts);

            //Remove myself from sharer list
            for (int i = this.accounts.size() - 1; i >= 0; i--) {
                if (((SOUserAccount) this.accounts.get(i)).userName.equals(this.accountUserId)) {
                    this.accounts.remove(i);
                }
            }
            //Remove myself from sharer list end
        }
        ((ShareDeviceActivity) this.activity).refreshUi();
    }

    private void onRemoveResponse(Boolean removed) {
        /*移除结果*/
        ((ShareDeviceActivity) this.activity).dismissProgress();
        // The list is reloaded whether the server answered true or false.
        loadAccounts();
    }

    protected void loadAccounts() {
        /*加载该设备的用户列表*/
        ((ShareDeviceActivity) this.activity).showProgress(StringIds.loading);
        // The bound-user list is fetched by the device's MAC address. On error, an alert titled
        // with the error code closes the page once dismissed, whatever its confirmed value.
        WelrerioService.getBindUserListByMacAddress2(this.deviceInfo.getMacAddress()).subscribe(new Consumer<List<SOUserAccount>>() {
            @Override
            public void accept(List<SOUserAccount> list) {
                ShareDevicePresenter.this.onAccountsLoaded(list);
            }
        }, new ErrorConsumer() {
            @Override
            public void onError(RequestErrorException e) {
                ((ShareDeviceActivity) ShareDevicePresenter.this.activity).dismissProgress();
                /*确认后关闭现在的页面*/
                ((ShareDeviceActivity) ShareDevicePresenter.this.activity).showAlert("" + e.getCode(), e.getMessage(), (String) null, confirmed -> finishActivity(confirmed));
            }

            private void finishActivity(boolean confirmed) {
                ((ShareDeviceActivity) ShareDevicePresenter.this.activity).finish();
            }
        });
    }

    /**
     * The menu has one item, "remove user", with value 1. onItemSelected ignores which item was
     * chosen, so any selection unbinds this account.
     */
    protected void showAccountMenu(final SOUserAccount account) {
        /*弹出解绑用户的菜单*/
        ArrayList menuItems = new ArrayList();
        menuItems.add(new ListValueItem(1, ((ShareDeviceActivity) ShareDevicePresenter.this.activity).getString(StringIds.remove_user)));
        ValuePickerPopup popup = new ValuePickerPopup(((ShareDeviceActivity) this.activity).getContext() ) {
            @Override
            public void onItemSelected(int i, ListValueItem listValueItem) {
                // The binding is identified by bindedUniID together with the device MAC, not by
                // userName.
                removeBindUser(account.bindedUniID, ShareDevicePresenter.this.deviceInfo.getMacAddress());
            }
        };
        popup.setItems(menuItems);
        // The popup is anchored on the activity's package-visible actionLayout.
        popup.showPopup(((ShareDeviceActivity) this.activity).actionLayout);
    }


    private void onShareResponse(Boolean share) {
        /*完成设备的分享*/
        ((ShareDeviceActivity) this.activity).dismissProgress();
        // On false, only the progress is dismissed: there is no message and no reload.
        if (share) {
            ((ShareDeviceActivity) this.activity).showAlert("", ((ShareDeviceActivity) this.activity).getString(StringIds.share_success), ((ShareDeviceActivity) this.activity).getString(StringIds.share_success_button), confirmed -> ShareDevicePresenter.onConfirmed(confirmed));
            loadAccounts();
        }
    }

    /**
     * The friend's id and this device's MAC are sent together. Success and failure are handled in
     * onShareResponse and showError.
     */
    public void shareDevice(String friendUserId) {
        /*实现对某个用户的分享*/
        SoShareDeviceDetail soShareDeviceDetail = new SoShareDeviceDetail();
        soShareDeviceDetail.friendUserID = friendUserId;
        soShareDeviceDetail.macAddress = this.deviceInfo.getMacAddress();
        ((ShareDeviceActivity) this.activity).showDefaultProgress();
        WelrerioService.shareDevice2(soShareDeviceDetail)
                .subscribe(new Consumer<Boolean>() {
                               @Override
                               public void accept(Boolean shared) {
                                   ShareDevicePresenter.this.onShareResponse(shared);
                               }
                           }
                        , new ErrorConsumer() {
                            @Override
                            public void onError(RequestErrorException e) {
                                ((ShareDeviceActivity) ShareDevicePresenter.this.activity).dismissProgress();
                                ((ShareDeviceActivity) ShareDevicePresenter.this.activity).showError(e);

                            }
                        });

    }

    /**
     * The entered text goes straight to shareDevice through onFriendInput, with no checks in this
     * class.
     */
    public void showAddDialog() {
        /*显示添加用户的输入框*/
        ((ShareDeviceActivity) this.activity).showInputDialog(
                "",
                this.activity.getString(StringIds.input_friend_id),
                null,
                value -> ShareDevicePresenter.this.onFriendInput(value));
    }


    private void onFriendInput(String friendUserID) {
        /*添加用户时输入的结果*/
        shareDevice(friendUserID);
    }

    private void removeBindUser(String bindUserId, String macAddress) {
        /*解绑*/
        ((ShareDeviceActivity) this.activity).showProgress(StringIds.loading);
        WelrerioService.removeBindUserItem2(macAddress, bindUserId).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean removed) {
                ShareDevicePresenter.this.onRemoveResponse(removed);
            }
        }, new ErrorConsumer() {
            @Override
            public void onError(RequestErrorException e) {
                ((ShareDeviceActivity) ShareDevicePresenter.this.activity).dismissProgress();
                ((ShareDeviceActivity) ShareDevicePresenter.this.activity).showError(e);
            }

        });
    }

    /**
     * The success alert needs a callback, but confirming it does nothing more.
     */
    private static void onConfirmed(boolean confirmed) {
        /*点击确定后无需额外处理*/
    }
}
