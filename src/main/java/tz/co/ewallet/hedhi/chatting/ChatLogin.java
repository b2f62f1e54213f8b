/*
 * Chat login screen. onCreateView loads the current user and wires the button and the Enter key to
 * login when a password is set, or otherwise to register, which asks for the password twice. A
 * successful login marks the user as logged in to chat. It then opens ticket viewing for
 * gynaecologists and the message list for everyone else, either inside ActivityChatting or by
 * starting it with a matching "open" extra.
 */
package tz.co.ewallet.hedhi.chatting;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import tz.co.ewallet.hedhi.R;
import tz.co.ewallet.hedhi.common.DB;
import tz.co.ewallet.hedhi.common.UserME;

public class ChatLogin extends Fragment{
    private TextView password,password2,message,login;
    private UserME user;
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,@Nullable ViewGroup container,@Nullable Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.chatting_login,container,false);
        password = view.findViewById(R.id.password);
        password2 = view.findViewById(R.id.password2);
        message = view.findViewById(R.id.message);
        login = view.findViewById(R.id.login);
        user = UserME.create(DB.getInstance(getContext()));
        // Without a user no listeners are set, so the screen only shows the error.
        if(user == null){
            showCouldNotConnect();
            return view;}
        setOnSubmit(user);
        return view;}

    private void setOnSubmit(UserME user){
        if(user == null)
            return;
        // Read once here: the click and key listeners keep calling the chosen action until they
        // are set again.
        boolean isSetPassword = this.user.isSetPassword();
        if(isSetPassword){
            password2.setVisibility(View.GONE);
            login.setOnClickListener(view -> login());}
        else{
            message.setText(R.string.please_choose_password);
            password2.setVisibility(View.VISIBLE);
            login.setOnClickListener(view -> register());}
        View.OnKeyListener onKeyListener = (view, i, keyEvent) -> {
            // Only the key-down of Enter acts and is consumed; other keys return false so the text
            // field handles them.
            if(keyEvent.getAction() == KeyEvent.ACTION_DOWN)
                if(KeyEvent.KEYCODE_ENTER == i){
                    if(isSetPassword){
                        login();}
                    else{
                        register();}
                    return true;}
            return false;};
        password.setOnKeyListener(onKeyListener);
        password2.setOnKeyListener(onKeyListener);}

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser){
        super.setUserVisibleHint(isVisibleToUser);
        // Runs when a pager shows this fragment. Before onCreateView the views and user are null,
        // so it returns. A user already logged in to chat skips the form.
        if(isVisibleToUser){
            if(password == null || user == null)
                return;
            password.setText("");
            if(user.isLoggedInChat())
                enter(user);}}

    private void register(){
        // Mismatched entries show an error and save nothing.
        if(!password.getText().toString().equals(password2.getText().toString())){
            showPasswordsDoNotMatch();
            return;}
        user.savePassword(password.getText().toString(),DB.getInstance(getContext()));
        password2.setVisibility(View.GONE);
        // After saving, the new password goes through the normal login check.
        login();}

    private void enter(UserME user){
        user.setLoggedInChatting();
        if(user.isGynaecologist())
            openTicketViewing();
        else
            openMessageViewing();}

    private void login(){
        String pass = password.getText().toString();
        // Reloaded from the database so the check sees the password that register just saved.
        UserME user = UserME.create(DB.getInstance(getContext()));
        if(user == null){
            showCouldNotConnect();
            return;}
        // A user already logged in to chat enters without a password check.
        if(user.isLoggedInChat()){
            enter(user);
            return;}
        if(user.isCorrectPassword(pass))
            enter(user);
        else
            showWrongPassword();}

    private void openTicketViewing(){
        FragmentActivity activity = getActivity();
        if(activity == null)
            return;
        // Hosted outside ActivityChatting, it starts that activity with the extra that
        // chooseWhatToOpen maps to ticket viewing; inside it, it swaps the fragment in place.
        if(!(activity instanceof ActivityChatting)){
            Intent intent = new Intent(activity,ActivityChatting.class);
            intent.putExtra("open","ticket-viewing");
            startActivity(intent);}
        else ((ActivityChatting) activity).openTicketViewing();}

    private void openMessageViewing(){
        FragmentActivity activity = getActivity();
        if(activity == null)
            return;
        if(!(activity instanceof ActivityChatting)){
            Intent intent = new Intent(getActivity(),ActivityChatting.class);
            intent.putExtra("open","message-viewing");
            startActivity(intent);}
        else ((ActivityChatting) activity).openTicketMessagesViewing(0);}

    private void showCouldNotConnect(){
        message.setText(R.string.could_not_connect_error_message);
        message.setTextColor(0xffaa0000);}

    private void showWrongPassword(){
        message.setText(R.string.wrong_password);
        message.setTextColor(0xffaa0000);}

    private void showPasswordsDoNotMatch(){
        message.setText(R.string.passwords_dont_match);
        message.setTextColor(0xffaa0000);}}
