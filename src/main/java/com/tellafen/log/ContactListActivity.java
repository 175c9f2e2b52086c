/*
 * Shows a browsable tree of departments and contacts and lets the user dial, pick one contact or
 * pick several, depending on the "type" intent extra. loadContactsTask fills rootDepts and sets
 * chooseMode, and the root rows then go into currentItems, the single list that both the activity
 * and ItemAdapter read. Tapping a department pushes it on deptStack and appends its name to
 * deptNameList, and Back pops both in step through goUpDept. Selection lives on the Contact and
 * Dept objects and in the parallel contactIds and contactNames lists, which checkUser keeps in
 * sync and which go back as the activity result. addContact separately writes a name and mobile
 * number into the device contacts provider.
 */
package com.tellafen.log;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellafen.log.controller.ContactController;
import com.tellafen.log.server.entity.Contact;
import com.tellafen.log.server.entity.Dept;
import com.tellafen.log.server.entity.ListTitle;
import com.tellafen.log.task.Task;
import com.tellafen.log.task.TaskManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class ContactListActivity extends BaseActivity {
	private LinearLayout searchBar;
	private TextView searchText;
	private Drawable clearIcon;
	private Button searchButton;
	private ListView contactList;
	private LinearLayout bottomLayout;
	private Button clearButton;
	private Button finishButton;
	/**
	 * Source of the tree, read from the "type" intent extra in initContent; doBackground maps it
	 * to which contacts to load and to chooseMode.
	 */
	private int type;
	private int chooseMode;
	/**
	 * Parallel to contactNames: the same index holds one selected contact's id and name, and only
	 * checkUser changes either list.
	 */
	private ArrayList<String> contactIds;
	private ArrayList<String> contactNames;
	private List<Dept> rootDepts;
	/**
	 * True while the list shows search hits instead of a department level; it decides how Back,
	 * the clear-icon touch and the empty view behave.
	 */
	private boolean isSearchResult;
	/**
	 * The one list the adapter draws, mixing ListTitle headers, Dept rows and Contact rows; every
	 * screen change clears and refills it in place, so the adapter's reference stays valid.
	 */
	private List<Object> currentItems;
	private ItemAdapter itemAdapter;
	/**
	 * deptStack and deptNameList grow and shrink together, one entry per level entered; the top of
	 * the stack is the department on screen.
	 */
	private Stack<Dept> deptStack;
	private List<String> deptNameList;
	/**
	 * Department whose children are on screen, or null at the root level.
	 */
	private Dept currentDept;

	/**
	 * Loads the tree for the current type, then builds the root list and, in multi-pick mode,
	 * wires the bottom buttons.
	 */
	Task loadContactsTask = new Task() {
		@Override
		protected void onBegin() {
			startLoading("正在加载联系人，请稍候...");
		}

		@Override
		protected int doBackground() throws Exception {
			// type selects the contact source; chooseMode: 1 = call, 2 = pick one, 3 = pick several
			switch (type) {
			case Constants.TYPE_DEFAULT:
				rootDepts.addAll(mApplication.getAllContacts());
				chooseMode = Constants.MODE_DIAL;
				break;
			case Constants.TYPE_ATTEND:
				rootDepts.addAll(mApplication.getAuthContacts(Constants.TYPE_ATTEND));
				chooseMode = Constants.MODE_SINGLE;
				break;
			case Constants.TYPE_LOG:
				rootDepts.addAll(mApplication.getAuthContacts(Constants.TYPE_LOG));
				chooseMode = Constants.MODE_GROUP;
				break;
			case Constants.TYPE_LOCATION:
				rootDepts.addAll(mApplication.getAuthContacts(Constants.TYPE_LOCATION));
				chooseMode = Constants.MODE_GROUP;
				break;
			case Constants.TYPE_MESSAGE:
			case Constants.TYPE_MEETING:
				rootDepts.addAll(mApplication.getAllContacts());
				chooseMode = Constants.MODE_GROUP;
				break;
			case Constants.TYPE_TRACK:
				// Track picking draws on the same authorised contacts as location but returns a
				// single person.
				rootDepts.addAll(mApplication.getAuthContacts(Constants.TYPE_LOCATION));
				chooseMode = Constants.MODE_SINGLE;
				break;
			}
			return RESULT_SUCCESS;
		}

		@Override
		protected void onSuccess() {
			stopLoading();
			// An empty tree shows the placeholder instead of a list holding only a header.
			if (rootDepts == null || rootDepts.size() <= 0) {
				showEmptyView();
			} else {
				showList();
				currentItems.add(new ListTitle(Constants.TITLE_DEPT, "部门"));
				currentItems.addAll(rootDepts);
				itemAdapter.notifyDataSetChanged();
				if (chooseMode == Constants.MODE_GROUP) {
					// Unchecks every contact in the loaded tree first, so selection flags already
					// on these objects don't show as checked and contactIds starts empty.
					clearItems();
					bottomLayout.setVisibility(View.VISIBLE);
					clearButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							clearItems();
						}
					});
					finishButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Nothing is returned until at least one contact is checked; both
							// lists go back in the same order, so index i of user_names names the
							// id at index i of user_ids.
							if (contactIds != null && contactIds.size() > 0) {
								Intent resultIntent = new Intent();
								resultIntent.putStringArrayListExtra(
										"user_ids", contactIds);
								resultIntent.putStringArrayListExtra(
										"user_names", contactNames);
								setResult(Activity.RESULT_OK, resultIntent);
								mApplication.finishActivity();
								if (animationQuit) {
									overridePendingTransition(
											R.anim.push_right_in,
											R.anim.push_right_out);
								}
							} else {
								Toast.makeText(mContext, "请至少选择1位联系人！",
										Toast.LENGTH_LONG).show();
							}
						}
					});
				}
			}
		}

		@Override
		protected void onException(Exception e) {
			stopLoading();
			// If loading failed before any department arrived, the placeholder and error tip
			// appear; otherwise the partial tree stays usable and only a toast reports the error.
			if (rootDepts == null || rootDepts.size() <= 0) {
				showEmptyView();
				showErrorTip(e);
			} else {
				showList();
				Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_LONG)
						.show();
			}
		}
	};

	@Override
	protected void initLayout() {
		super.initLayout();
		setContentView(R.layout.contact_list);
		searchBar = (LinearLayout) findViewById(R.id.search_bar);
		searchText = (TextView) findViewById(R.id.et_search);
		// Loaded once here and shown only while search results are on screen.
		clearIcon = getResources().getDrawable(R.drawable.icon_clear);
		searchButton = (Button) findViewById(R.id.bt_search);
		contactList = (ListView) findViewById(R.id.lv_contacts);
		bottomLayout = (LinearLayout) findViewById(R.id.bottom_layout);
		clearButton = (Button) findViewById(R.id.bt_clear);
		finishButton = (Button) findViewById(R.id.bt_finish);
		initTitle("通讯录");
		initEmptyView(R.drawable.contact_empty, "暂无联系人", false);
	}

	@Override
	protected void initContent() {
		super.initContent();
		// A missing extra falls back to the full directory, which doBackground pairs with dial
		// mode.
		type = getIntent().getIntExtra("type", Constants.TYPE_DEFAULT);
		contactIds = new ArrayList<String>();
		contactNames = new ArrayList<String>();
		rootDepts = new ArrayList<Dept>();
		currentItems = new ArrayList<Object>();
		// The adapter holds this same list object, so later clear and addAll calls only need
		// notifyDataSetChanged.
		itemAdapter = new ItemAdapter(currentItems);
		contactList.setAdapter(itemAdapter);
		deptStack = new Stack<Dept>();
		deptNameList = new ArrayList<String>();
		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Search flattens every contact under rootDepts, ignoring the open level, and
				// keeps names containing the text; the match is case-sensitive and an empty query
				// matches every contact. deptStack and currentDept stay as they were, so clearing
				// the search returns to the same level.
				isSearchResult = true;
				currentItems.clear();
				String searchStr = searchText.getText().toString();
				List<Contact> contactList = ContactController
						.getAllContacts(rootDepts);
				if (contactList != null) {
					for (Contact contact : contactList) {
						if (contact.getUserName().contains(searchStr)) {
							currentItems.add(contact);
						}
					}
				}
				itemAdapter.notifyDataSetChanged();
				// 隐藏软键盘
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchBar.getWindowToken(), 0);
				// This icon at the right end is the target the touch handler below treats as the
				// reset button.
				searchText.setCompoundDrawablesWithIntrinsicBounds(null, null,
						clearIcon, null);
				// On no hits showEmptyView keeps the search bar visible, because isSearchResult is
				// now true, so the query can still be cleared.
				if (currentItems == null || currentItems.size() <= 0) {
					showEmptyView();
				} else {
					showList();
				}
			}
		});

		searchText.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean returnBool = false;
				// Acts only while results are shown and only on finger lift; returning false
				// otherwise leaves typing and cursor placement to the text field.
				if (isSearchResult) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
						int curX = (int) event.getX();
						// a touch on the clear icon at the right end resets the search
						if (curX > (v.getWidth() - 100)) {
							searchText.setText("");
							searchText.setCompoundDrawablesWithIntrinsicBounds(
									null, null, null, null);
							isSearchResult = false;
							currentItems.clear();
							// Restores whichever level was on screen before the search: the root
							// list when no department is open, else the open department's
							// children.
							if (currentDept == null) {
								currentItems.add(new ListTitle(Constants.TITLE_DEPT, "部门"));
								currentItems.addAll(rootDepts);
							} else {
								currentItems.addAll(getSubItems(currentDept));
							}
							itemAdapter.notifyDataSetChanged();
							showList();
							// Consuming the event stops the text field from also acting on this
							// tap.
							returnBool = true;
						}
						break;
					}
				}
				return returnBool;
			}
		});

		contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// Position indexes currentItems including its header row; a header tap is neither
				// a Dept nor a Contact, so it does nothing.
				Object item = currentItems.get(position);
				if (item instanceof Dept) {
					// Entering a department: push it, record its name for the header path, replace
					// the rows with its children and scroll back to the top.
					currentDept = (Dept) item;
					deptStack.push(currentDept);
					deptNameList.add(currentDept.getDepName());
					currentItems.clear();
					currentItems.addAll(getSubItems(currentDept));
					itemAdapter.setItems(currentItems);
					itemAdapter.notifyDataSetChanged();
					contactList.setSelection(0);
				}

				if (item instanceof Contact) {
					Contact user = (Contact) item;
					// Single mode returns this contact at once and multi mode toggles it; in dial
					// mode a row tap does nothing and calls go through the row's button.
					if (chooseMode == Constants.MODE_SINGLE) {
						Intent resultIntent = new Intent();
						resultIntent.putExtra("user_id",
								user.getUserID());
						resultIntent.putExtra("user_name",
								user.getUserName());
						setResult(Activity.RESULT_OK, resultIntent);
						mApplication.finishActivity();
						if (animationQuit) {
							overridePendingTransition(R.anim.push_right_in,
									R.anim.push_right_out);
						}
					} else if (chooseMode == Constants.MODE_GROUP) {
						checkUser(user, !(user.isSelected()));
						itemAdapter.notifyDataSetChanged();
					}
				}
			}
		});

		TaskManager.getManager().trySubmitIfNotRunning(loadContactsTask);
	}

	@Override
	protected void showList() {
		contactList.setVisibility(View.VISIBLE);
		searchBar.setVisibility(View.VISIBLE);
		emptyLayout.setVisibility(View.GONE);
	}

	@Override
	protected void showEmptyView() {
		contactList.setVisibility(View.GONE);
		// The search bar stays visible on an empty search result so the query can be changed; an
		// empty tree hides it.
		if (isSearchResult) {
			searchBar.setVisibility(View.VISIBLE);
		} else {
			searchBar.setVisibility(View.GONE);
		}
		emptyLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Unchecks every department and contact below the roots; since checkUser(false) removes each
	 * id, contactIds and contactNames end up empty.
	 */
	public void clearItems() {
		if (rootDepts != null && rootDepts.size() > 0) {
			for (Dept rootDept : rootDepts) {
				checkDept(rootDept, false);
			}
			itemAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Builds one level's rows: a header naming the path of entered departments, then
	 * sub-departments, then contacts. With deptNameList ["Sales", "East"] the buffer holds "Sales
	 * - East - " and dropping the last three characters gives "Sales - East". deptNameList must
	 * already end with dept's own name, as the row click and goUpDept arrange.
	 */
	public List<Object> getSubItems(Dept dept) {
		List<Object> items = new ArrayList<Object>();
		if (dept != null) {
			StringBuffer nameBuffer = new StringBuffer();
			for (String deptName : deptNameList) {
				nameBuffer.append(deptName).append(" - ");
			}
			items.add(new ListTitle(Constants.TITLE_DEPT, nameBuffer.substring(0,
					nameBuffer.length() - 3)));
			List<Dept> allDepts = dept.getDepts();
			List<Contact> allContacts = dept.getContacts();
			if (allDepts != null) {
				items.addAll(allDepts);
			}
			if (allContacts != null) {
				items.addAll(allContacts);
			}
		}
		return items;
	}

	/**
	 * Leaves the department on screen: the popped entry is that department and the new top, if
	 * any, is its parent. With stack [A, B], Back pops B and shows A's children under the header
	 * "A"; from [A] it returns to the root list. Returns false at the root so the caller quits
	 * instead.
	 */
	public boolean goUpDept() {
		if (deptStack.isEmpty()) {
			return false;
		} else {
			currentDept = deptStack.pop();
			deptNameList.remove(deptNameList.size() - 1);
			currentItems.clear();
			if (deptStack.isEmpty()) {
				currentDept = null;
				currentItems.add(new ListTitle(Constants.TITLE_DEPT, "部门"));
				currentItems.addAll(rootDepts);
			} else {
				currentDept = deptStack.peek();
				currentItems.addAll(getSubItems(currentDept));
			}
			itemAdapter.notifyDataSetChanged();
			return true;
		}
	}

	/**
	 * Draws header, department and contact rows into one recycled row layout, switching sections
	 * on and off by item type.
	 */
	class ItemAdapter extends BaseAdapter {
		private List<Object> items;
		private LayoutInflater inflater;

		public ItemAdapter(List<Object> items) {
			this.items = items;
			inflater = ContactListActivity.this.getLayoutInflater();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ContactViewHolder holder;
			// A new row caches its child views in a holder kept as the view's tag; a recycled row
			// reuses that holder instead of searching the views again.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.contact_list_item, null);
				holder = new ContactViewHolder();
				holder.titleText = (TextView) convertView
						.findViewById(R.id.tv_type);
				holder.infoLayout = (LinearLayout) convertView
						.findViewById(R.id.ll_info);
				holder.checkLayout = (LinearLayout) convertView
						.findViewById(R.id.ll_check);
				holder.checkBox = (CheckBox) convertView
						.findViewById(R.id.cb_check);
				holder.name = (TextView) convertView.findViewById(R.id.tv_name);
				holder.phone = (TextView) convertView
						.findViewById(R.id.tv_phone);
				holder.operationButton = (ImageButton) convertView
						.findViewById(R.id.ib_operation);
				convertView.setTag(holder);
			} else {
				holder = (ContactViewHolder) convertView.getTag();
			}

			// Row kind follows the item's class: a ListTitle gets the header text, while Dept and
			// Contact share the info section.
			final Object item = currentItems.get(position);
			if (item instanceof ListTitle) {
				convertView.setBackgroundColor(Color.WHITE);
				holder.titleText.setVisibility(View.VISIBLE);
				holder.infoLayout.setVisibility(View.GONE);
				final ListTitle title = (ListTitle) item;
				// Department headers and other header types get different text colours.
				if (title.getType() == Constants.TITLE_DEPT) {
					holder.titleText.setTextColor(Color.parseColor("#87AA20"));
				} else {
					holder.titleText.setTextColor(Color.parseColor("#F3B044"));
				}
				holder.titleText.setText(title.getText());
			} else {
				convertView.setBackgroundResource(R.drawable.btn_bottom_selector);
				holder.titleText.setVisibility(View.GONE);
				holder.infoLayout.setVisibility(View.VISIBLE);
				if (item instanceof Dept) {
					final Dept dept = (Dept) item;
					if (chooseMode == Constants.MODE_GROUP) {
						// Cleared before setChecked, because setChecked on a recycled row would
						// otherwise fire the previous row's listener and change that item's
						// selection.
						holder.checkBox.setOnCheckedChangeListener(null);
						DeptCheckStatus status = getDeptCheckStatus(dept);
						// The label counts the whole subtree, e.g. 4 of 5 contacts selected gives
						// "Name(4/5)"; the box is checked only when every contact below is
						// selected, so 4/5 shows unchecked.
						if (status.allCount > 0) {
							holder.name.setText(dept.getDepName() + "("
									+ status.selectedCount + "/"
									+ status.allCount + ")");
							holder.checkLayout.setVisibility(View.VISIBLE);
							if (status.selectedCount == status.allCount) {
								holder.checkBox.setChecked(true);
							} else {
								holder.checkBox.setChecked(false);
							}
							// The listener reads the department from the tag, so it acts on the
							// item bound at the moment it fires.
							holder.checkBox.setTag(dept);
							final ContactViewHolder holder1 = holder;
							// A tap anywhere in the check area flips the box, which then runs the
							// listener set below.
							holder.checkLayout
									.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											holder1.checkBox
													.setChecked(!(holder1.checkBox
															.isChecked()));
										}
									});
							holder.checkBox
									.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

										@Override
										public void onCheckedChanged(
												CompoundButton buttonView,
												final boolean isChecked) {
											final Dept dept = (Dept) buttonView
													.getTag();
											// Checking a department walks its whole subtree
											// through checkDept inside a Task shown with a loading
											// message; afterwards only this row's label is
											// refreshed from a fresh count.
											TaskManager
													.getManager()
													.submit(new Task() {

														@Override
														protected void onBegin() {
															startLoading("正在选择联系人");
														}

														@Override
														protected int doBackground()
																throws Exception {
															// A failure is turned into publishError and
															// RESULT_ERROR so onError shows the message and
															// stops the loading indicator.
															try {
																checkDept(dept,
																		isChecked);
																return RESULT_SUCCESS;
															} catch (Exception e) {
																publishError(
																		0,
																		e.getMessage());
																return RESULT_ERROR;
															}
														}

														@Override
														protected void onSuccess() {
															DeptCheckStatus status = getDeptCheckStatus(dept);
															if (status.allCount > 0) {
																holder1.name.setText(dept
																		.getDepName()
																		+ "("
																		+ status.selectedCount
																		+ "/"
																		+ status.allCount
																		+ ")");
															} else {
																holder1.name.setText(dept
																		.getDepName());
															}
															stopLoading();
														}

														@Override
														protected void onError(
																int error,
																String message) {
															Toast.makeText(
																	mContext,
																	message,
																	Toast.LENGTH_LONG)
																	.show();
															stopLoading();
														}
													});
										}
									});
						} else {
							// A department with no contacts anywhere below gets no box; INVISIBLE
							// rather than GONE keeps its name aligned with the other rows.
							holder.checkLayout.setVisibility(View.INVISIBLE);
							holder.name.setText(dept.getDepName() + "(0)");
						}
					} else {
						holder.checkLayout.setVisibility(View.GONE);
						holder.name.setText(dept.getDepName());
					}
					// Department rows show a forward arrow in the button slot instead of a phone
					// number.
					holder.phone.setVisibility(View.GONE);
					holder.operationButton.setVisibility(View.VISIBLE);
					holder.operationButton
							.setImageResource(R.drawable.icon_next);
					holder.operationButton
							.setScaleType(ImageView.ScaleType.CENTER);
					holder.operationButton.setFocusable(false);
					holder.operationButton.setClickable(false);
					holder.operationButton.setFocusableInTouchMode(false);
				} else if (item instanceof Contact) {
					Contact contact = ((Contact) item);
					holder.name.setText(contact.getUserName());
					// The number and call button show only in dial mode with a non-empty mobile
					// number; the trim affects display only, as dialing reads the number
					// untrimmed.
					if (chooseMode == Constants.MODE_DIAL
							&& contact.getMobilePhone() != null
							&& !"".equals(contact.getMobilePhone())) {
						holder.phone.setText(contact.getMobilePhone().trim());
						holder.phone.setVisibility(View.VISIBLE);
						holder.operationButton.setVisibility(View.VISIBLE);
						holder.operationButton
								.setImageResource(R.drawable.btn_call_selector);
						holder.operationButton
								.setScaleType(ImageView.ScaleType.FIT_XY);
					} else {
						holder.phone.setVisibility(View.GONE);
						holder.operationButton.setVisibility(View.GONE);
					}
					// Cleared for the same reason as on department rows: setChecked below must not
					// fire a listener left from the row's previous item.
					holder.checkBox.setOnCheckedChangeListener(null);
					if (chooseMode == Constants.MODE_GROUP) {
						holder.checkBox.setOnCheckedChangeListener(null);
						holder.checkLayout.setVisibility(View.VISIBLE);
						// isSelected is a Boolean and null counts as unselected, here and in
						// getDeptCheckStatus.
						Boolean selected = contact.isSelected();
						if (selected != null && selected.booleanValue()) {
							holder.checkBox.setChecked(true);
						} else {
							holder.checkBox.setChecked(false);
						}
						holder.checkBox.setTag(contact);
						holder.checkBox
								.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

									@Override
									public void onCheckedChanged(
											CompoundButton buttonView,
											boolean isChecked) {
										Contact user = (Contact) buttonView
												.getTag();
										checkUser(user, isChecked);
									}
								});
					} else {
						holder.checkLayout.setVisibility(View.GONE);
					}
				}
				// The listener is rebuilt on every bind with that bind's item, so a recycled row
				// dials the contact it now shows. On dept rows the button is made unclickable again
				// after it, so the tap reaches the row and opens the dept.
				holder.operationButton.setTag(convertView);
				holder.operationButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						if (item instanceof Contact) {
							Contact uinfo = (Contact) item;
							String cellphone = uinfo.getMobilePhone();
							if (cellphone == null || "".equals(cellphone)) {
								Toast.makeText(mContext, "电话号码不存在",
										Toast.LENGTH_LONG).show();
							} else {
								Uri uri = Uri
										.parse("tel:"
												+ uinfo.getMobilePhone());
								Intent intent = new Intent(
										Intent.ACTION_DIAL, uri);
								startActivity(intent);
							}
						}
					}
				});
				holder.operationButton.setClickable(item instanceof Contact);
			}
			return convertView;
		}

		public void setItems(List<Object> items) {
			this.items = items;
		}
	}

	/**
	 * Counts contacts and selected contacts over the whole subtree by recursion. A department with
	 * 2 direct contacts (1 selected) and one sub-department of 3 contacts (all selected) gives
	 * allCount 5 and selectedCount 4. Returns null only for a null department.
	 */
	private DeptCheckStatus getDeptCheckStatus(Dept dept) {
		if (dept == null) {
			return null;
		} else {
			DeptCheckStatus deptStatus = new DeptCheckStatus();
			List<Dept> deptList = dept.getDepts();
			if (deptList != null && deptList.size() > 0) {
				for (Dept subDept : deptList) {
					DeptCheckStatus status1 = getDeptCheckStatus(subDept);
					deptStatus.allCount += status1.allCount;
					deptStatus.selectedCount += status1.selectedCount;
				}
			}
			List<Contact> userList = dept.getContacts();
			if (userList != null) {
				for (Contact User : userList) {
					deptStatus.allCount++;
					Boolean selected = User.isSelected();
					if (selected != null && selected) {
						deptStatus.selectedCount++;
					}
				}
			}
			return deptStatus;
		}
	}

	/**
	 * Sets the flag on the department and every department below it, and routes each contact
	 * through checkUser so the id lists match the flags.
	 */
	private void checkDept(Dept dept, boolean checked) {
		if (dept != null) {
			dept.setSelected(new Boolean(checked));
			List<Dept> deptList = dept.getDepts();
			if (deptList != null) {
				for (Dept subDept : deptList) {
					checkDept(subDept, checked);
				}
			}
			List<Contact> userList = dept.getContacts();
			if (userList != null) {
				for (Contact User : userList) {
					checkUser(User, checked);
				}
			}
		}
	}

	/**
	 * contactIds and contactNames are parallel lists. Adding is keyed on the id, so checking the
	 * same contact twice does not add it twice. Removal takes the id's position from both lists.
	 */
	private void checkUser(Contact User, boolean checked) {
		User.setSelected(new Boolean(checked));
		if (checked) {
			if (!contactIds.contains(User.getUserID())) {
				contactIds.add(User.getUserID());
				contactNames.add(User.getUserName());
			}
		} else {
			int index = contactIds.indexOf(User.getUserID());
			if (index >= 0) {
				contactIds.remove(index);
				contactNames.remove(index);
			}
		}
	}

	/**
	 * Totals for one department's subtree: all contacts, and those whose flag is true.
	 */
	class DeptCheckStatus {
		public int allCount;
		public int selectedCount;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back from search results quits rather than clearing the search; from a department it
		// climbs one level, and only at the root does it quit. Returning true keeps the default
		// Back handling from also running.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isSearchResult) {
				confirmQuit();
			} else if (!goUpDept()) {
				confirmQuit();
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void confirmQuit() {
		// A cancelled result with no data, so the caller gets no selection when the user leaves
		// without finishing.
		setResult(Activity.RESULT_CANCELED, null);
		super.confirmQuit();
	}

	static class ContactViewHolder {
		TextView titleText;
		LinearLayout infoLayout;
		LinearLayout checkLayout;
		CheckBox checkBox;
		TextView name;
		TextView phone;
		ImageButton operationButton;
	}

	/**
	 * Writes a contact into the device contacts provider: an empty raw contact first, whose id
	 * links the name row and mobile phone row inserted after it. Inserting needs the contacts
	 * write permission at run time.
	 */
	public void addContact(String name, String number) {
		ContentValues values = new ContentValues();
		Uri rawContactUri = getContentResolver().insert(RawContacts.CONTENT_URI, values);
		// parseId reads the new raw contact's id from the last path segment of the returned URI.
		long rawContactId = ContentUris.parseId(rawContactUri);
		// One ContentValues is reused, so it is cleared between inserts to keep one row's columns
		// out of the next.
		values.clear();

		values.put(StructuredName.RAW_CONTACT_ID, rawContactId);
		values.put(StructuredName.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		values.put(StructuredName.GIVEN_NAME, name);
		getContentResolver().insert(Data.CONTENT_URI, values);
		values.clear();

		values.put(Phone.RAW_CONTACT_ID, rawContactId);
		values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		values.put(Phone.NUMBER, number);
		values.put(Phone.TYPE, Phone.TYPE_MOBILE);
		getContentResolver().insert(Data.CONTENT_URI, values);
	}
}
