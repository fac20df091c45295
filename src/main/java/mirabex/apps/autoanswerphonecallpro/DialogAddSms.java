package mirabex.apps.autoanswerphonecallpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import mirabex.apps.model.DatabaseHandler;
import mirabex.apps.model.Message;
import mirabex.apps.model.RowRecord;

/**
 * Dialog-styled activity that edits either an SMS template (requestCode 0 = add, 1 = edit) or a
 * recording's file name (2 = normal record, 3 = default record); any other code leaves the save
 * button without a listener.
 */
public class DialogAddSms extends Activity {
	private CheckBox checkBoxSetDefaultMsg;
	private EditText edtMsgTitle;
	private EditText edtMsgContent;
	private TextView tvFunction;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setContentView(R.layout.activity_dialog_add_sms);
		final Button btCancel = (Button) findViewById(R.id.bt_cancel);
		final Button btSave = (Button) findViewById(R.id.bt_save);
		edtMsgTitle = (EditText)findViewById(R.id.edt_sms_title);
		edtMsgTitle.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		edtMsgContent = (EditText)findViewById(R.id.edt_sms_content);
		checkBoxSetDefaultMsg = (CheckBox) findViewById(R.id.checkBoxSetDefault);
		tvFunction = (TextView) findViewById(R.id.tv_function);
		// Get request code
		final Intent intent = getIntent();
		// A missing extra gives 0, so a plain launch opens in "add message" mode.
		final int requestCode = intent.getIntExtra("requestCode", 0);
		btCancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		// Chon chuc nang la chinh sua noi dung SMS
		if(requestCode == 1 || requestCode == 0){
			tvFunction.setText("Edit message");
			// Get body title sms
			final String titleMsg = intent.getStringExtra("title");
			// Dieu kien chi co the edit title cua dong danh Default
			if(requestCode == 1){
				// Only in edit mode is the reserved "Sms Default" title locked; titleMsg must be
				// non-null here or compareTo throws.
				if(titleMsg.compareTo(DatabaseHandler.VALUE_TITLE_SMS_DEFAULT) == 0)
					edtMsgTitle.setEnabled(false);
			}
			edtMsgTitle.setText(titleMsg);
			// Get body content sms
			edtMsgContent.setText(intent.getStringExtra("content"));
			// Dieu kien tat checkbox khi sua message
			if(requestCode == 1)	checkBoxSetDefaultMsg.setVisibility(View.GONE);
			// Thiet lap hien thi tinh trang cua checkBox
			int state_checkbox = intent.getIntExtra("is_default",0);
			if(state_checkbox == 1)
				checkBoxSetDefaultMsg.setChecked(true);
			else checkBoxSetDefaultMsg.setChecked(false);
			
			btSave.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					DatabaseHandler dbHandler = new DatabaseHandler(getApplicationContext());
					Message msg = new Message();
					msg.set_title(edtMsgTitle.getText().toString());
					// Empty fields fall back to the database defaults, so a saved message never
					// has an empty title or content.
					if(msg.get_title().isEmpty()){
						msg.set_title(dbHandler.VALUE_TITLE_SMS_DEFAULT);
					}
					msg.set_content(edtMsgContent.getText().toString());
					if(msg.get_content().isEmpty()){
						msg.set_content(dbHandler.VALUE_CONTENT_SMS_DEFAULT);
					}
					int isDefault = 0;
					if(checkBoxSetDefaultMsg.isChecked())
						isDefault = 1;
					msg.set_isDefault(isDefault);
					// Điều kiện title: the locked title of the "Sms Default" row itself passes
					if(edtMsgTitle.isEnabled() && edtMsgTitle.getText().toString().trim().compareTo(DatabaseHandler.VALUE_TITLE_SMS_DEFAULT) == 0){
						AlertDialog.Builder builder = new AlertDialog.Builder(DialogAddSms.this);
						builder.setTitle("Duplication!");
						builder.setMessage("Title not coincide with the default messaging system !")
						.setCancelable(false).setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
									}
								});
						Dialog aDialog = builder.create();
						aDialog.show();	
					}else{
						// Lay message dang thiet lap Default
						Message msgDefault = dbHandler.getMessageDefault();
						// At most one message should be default: the current default is cleared, only
						// once the title is accepted, before the new one is saved with isDefault 1.
						if(isDefault==1){
							if(msgDefault != null){
								msgDefault.set_isDefault(0);
								dbHandler.updateMessage(msgDefault);
							}
							else msg.set_isDefault(1);
						}
						if(requestCode == 0){
							msg.set_id(-1);
							dbHandler.insertMessage(msg);
						}
						else if(requestCode == 1){
							// Without an "id" extra the update targets row 1.
							msg.set_id(intent.getIntExtra("id", 1));
							dbHandler.updateMessage(msg);
						}
						setResult(RESULT_OK);
						finish();
					}
				}
			});
			// Chon chuc nang la chinh sua ten file RowRecod
		}else if(requestCode == 2 || requestCode == 3){
			tvFunction.setText("Record");
			TextView tv_content = (TextView) findViewById(R.id.textViewContent);
			tv_content.setVisibility(View.GONE);
			edtMsgContent.setVisibility(View.GONE);
			final String path_record = intent.getStringExtra("pathRecord");
			// The name shown is the part after the last '/', and the editable title is only the
			// text before the first '-', e.g. "/x/mirabex/Bob-123.mp3" gives "Bob".
			int i = path_record.lastIndexOf("/");
			final String nameRecord = path_record.substring(i+1, path_record.length());
			// Chuc nang Default khong cho phep bat checkbox bat default
			if(requestCode == 3){
				checkBoxSetDefaultMsg.setVisibility(View.GONE);
			}
			final String[] name = nameRecord.split("-");
			edtMsgTitle.setText(name[0]);
			edtMsgTitle.setMinLines(1);
			edtMsgTitle.setMaxLines(5);
			btSave.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String path_end = path_record;
					if(edtMsgTitle.getText().toString().trim().length()>0){
						// Only the title before the name's first '-' is swapped, not the folders
						// or the time that may hold the same text.
						path_end = path_end.substring(0, i+1) + edtMsgTitle.getText().toString().trim() + nameRecord.substring(name[0].length());
					}
					int index = path_end.lastIndexOf("/");
					// Ends one character before the first '.', so the path must contain a '.' at
					// or after the name start or substring throws; e.g. "Bob-.mp3" gives "Bob".
					String name_end = path_end.substring(index+1, path_end.indexOf(".")-1);
					// A title holding '-' would break the name's "title-time-.mp3" form, so it is
					// refused before the file is moved.
					if(!edtMsgTitle.getText().toString().trim().contains("-")
							&& moveFile(path_record, path_end)){
						if(requestCode == 2){
							//Check isDefault of record
							if(checkBoxSetDefaultMsg.isChecked()){
								DatabaseHandler dbHandler = new DatabaseHandler(getApplicationContext());
								dbHandler.updateNameRecordDefault(name_end, path_end);
							}
						}
						else if(requestCode == 3)
						{
							DatabaseHandler dbHandler = new DatabaseHandler(getApplicationContext());
							RowRecord rr = dbHandler.getNameRecordDefault();
							//Check is record Default
							String nameDefault = rr.getmFileName()+"-"+".mp3";
							if(nameRecord.compareTo(nameDefault)==0){
								dbHandler.updateNameRecordDefault(name_end, path_end);
							}
						}
						setResult(RESULT_OK);
						finish();
					}else{
						AlertDialog.Builder builder = new AlertDialog.Builder(DialogAddSms.this);
						builder.setTitle("ERROR !");
						builder.setMessage("Name contains characters invalid!")
						.setCancelable(false).setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
									}
								});
						Dialog aDialog = builder.create();
						aDialog.show();	
					}
				}
			});
		}
	}
    /**
     * Returns true without moving when the target already exists, including an unchanged name.
     */
    public boolean moveFile(String oldfilename, String newFolderPath)
    {
    	boolean rt = true;
        File f1 = new File(oldfilename);
        File f2 = new File(newFolderPath);
        if(!f2.exists()){
        	rt = f1.renameTo(f2);
        	if(rt){
        		f1.delete();
        	}
        }
        return rt;
    }
}
