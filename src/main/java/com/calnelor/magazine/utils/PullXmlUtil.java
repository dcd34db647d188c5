/*
 * Turns magazine XML from the server into entity objects and maps. listMag, listAllGroupMaglist
 * and listMagContext each check the network, post a request through Network, and feed the response
 * text as bytes to a private pull parser. listMag yields MagInfo covers, listAllGroupMaglist
 * parses one response twice into MagazineGroup and GroupInfo lists, and listMagContext yields a
 * map of magazine info, chapters and flattened multimedia strings. The multimedia section is a
 * nested key/dict/array/string structure walked by a chain of helpers that hand the parser along,
 * each stopping on a known end tag or just past it. getXmlContent and readStream fetch and buffer
 * a page over plain HTTP GET.
 */
package com.calnelor.magazine.utils;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.calnelor.magazine.constants.InterfaceType;
import com.calnelor.magazine.entities.ChapterInfo;
import com.calnelor.magazine.entities.GroupInfo;
import com.calnelor.magazine.entities.MagInfo;
import com.calnelor.magazine.entities.MagazineGroup;
import com.calnelor.magazine.network.Network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.util.EncodingUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 杂志xml的Pull解析方式
 * */

public class PullXmlUtil {
	private static final String TAG = "PullXmlUtil";

	/**
	 * Tag names of the magazine list and magazine content documents; in parseMag and
	 * parseOneGroupMaglist the id tag is matched but its text is ignored, because the id comes
	 * from the content text instead.
	 */
	class MagXmlConstants {
		static final String mag = "mag";
		static final String id = "id";
		static final String title = "title";
		static final String category = "category";
		static final String cover = "cover";
		static final String magVersion = "magVersion";
		static final String content = "content";

		static final String numPages = "numPages";
		static final String chapter = "chapter";
	}

	/**
	 * Child tags of a chapter element, read by parseMagContent only while a chapter is open.
	 */
	class ChapterConstants {
		static final String no = "no";
		static final String name = "name";
		static final String index = "index";
		static final String thumbnail = "thumbnail";
	}

	/**
	 * Key texts expected inside a multimedia dict; paraseMultimediasData looks values up under
	 * these, and NUMID is the key under which parseAllPageTag stores each page's number.
	 */
	class Multimedias {
		static final String point = "point"; // 显示点
		static final String type = "type"; // 图片 类型
		static final String linkurlarry = "linkurlarry"; // 链接数组
		static final String framearry = "framearry"; // 20_485,98_664
		static final String imgarray = "imgarray"; // 预加载图片数组
		static final String NUMID = "NUMID";

		static final String Name = "Name"; // 火影册1
		static final String Number = "Number";// 第几册
		static final String url = "url"; // 图片地址
		static final String location = "location"; // 位置

		static final String title = "title"; // 标题

		static final String array = "array"; // 数组

	}

	/**
	 * Element names of the multimedia section, which nests key, dict, array and string elements;
	 * array and NUMID also serve as map keys in each page entry built by parseAllPageTag.
	 */
	class MultimediasTag {
		static final String multimedias = "multimedias";
		static final String key = "key";
		static final String dict = "dict";
		static final String array = "array";
		static final String string = "string";

		static final String NUMID = "NUMID";
	}

	/**
	 * Tags of the group list read by parseAllGroupslist.
	 */
	class MaglistGroups {
		static final String maglistGroups = "maglistGroups";
		static final String group = "group";
		static final String name = "name";
		static final String customerId = "customerId";
		static final String iconUrl = "iconUrl";
		static final String magUrl = "magUrl";
	}

	/**
	 * Tags of the grouped magazine list read by parseAllGroupsInfo and parseOneGroupMaglist.
	 */
	class AllMaglist {
		static final String groupInfo = "groupInfo";
		static final String maglist = "maglist";
		static final String customerId = "customerId";
		static final String allMaglist = "allMaglist";

	}

	/**
	 * Parses a magazine list into one MagInfo per mag element. Fields are read only while a mag
	 * element is open, and each object is added at its end tag, so tags outside any mag are
	 * ignored. The list is created on START_DOCUMENT, the parser's first event, so input with no
	 * mag elements yields an empty list. The stream is closed only when parsing completes without
	 * an exception.
	 */
	private static List<MagInfo> parseMag(InputStream inputStream)
			throws Exception {
		List<MagInfo> magLists = null;// 输入流转换成List
		MagInfo magObject = null;// 书籍的对象

		XmlPullParser xmlPullParser = Xml.newPullParser();// 创建xml解析器

		// A null encoding lets the parser detect it from the document itself.
		xmlPullParser.setInput(inputStream, null);// 设置输入流

		// 获得事件类型
		int eventType = xmlPullParser.getEventType();

		while (eventType != XmlPullParser.END_DOCUMENT) {
			String nodeName = "";// 当前节点名称
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				magLists = new ArrayList<MagInfo>(); // 初始化books集合
				break;
			case XmlPullParser.START_TAG:
				nodeName = xmlPullParser.getName();
				if (MagXmlConstants.mag.equals(nodeName)) {// mag节点则初始化magObject对象
					magObject = new MagInfo();
				} else if (magObject != null) {
					if (MagXmlConstants.id.equals(nodeName)) {
					} else if (MagXmlConstants.title.equals(nodeName)) {
						// nextText reads the element's text and leaves the parser on its end tag,
						// so the next() at the bottom of the loop moves past that end tag.
						magObject.setTitle(xmlPullParser.nextText());
					} else if (MagXmlConstants.category.equals(nodeName)) {
						magObject.setCategory(xmlPullParser.nextText());
					} else if (MagXmlConstants.cover.equals(nodeName)) {
						String cover = xmlPullParser.nextText();
						if (cover != null) {
							cover = cover.trim();
						}
						magObject.setCover(cover);// app可以设置为logo
						// Every cover gets the same fixed image id, whatever the cover text is.
						magObject.setCoverImId("cover_snapshot");
					} else if (MagXmlConstants.magVersion.equals(nodeName)) {
						magObject.setMagVersion(xmlPullParser.nextText());
					} else if (MagXmlConstants.content.equals(nodeName)) {
						String content = xmlPullParser.nextText();
						if (content != null) {
							content = content.trim();
						}

						// id取content中最后一个"afid="之后的部分
						String afid = "afid=";
						// Example: content "view?x=1&afid=42" gives the index of "afid="; adding
						// its length 5 points just past "=", so the id is "42". Because the last
						// occurrence is used, "afid=1&afid=7" gives "7".
						int index = content.lastIndexOf(afid);
						String id = content
								.substring(afid.length() + index);
						magObject.setContent(content);
						magObject.setId(id);
					}

				}

				break;
			case XmlPullParser.END_TAG:
				if (MagXmlConstants.mag.equals(xmlPullParser.getName())) {
					magLists.add(magObject);// 每个mag结束时存入List集合中
					magObject = null;
				}
				break;
			default:
				break;
			}
			eventType = xmlPullParser.next();
		}
		inputStream.close();
		return magLists;
	}

	/* 杂志内容的xml解析处理
	 * */
	private static HashMap<String, Object> parseMagContent(
			InputStream inputStream) throws XmlPullParserException, IOException {
		// Result map: "maginfo" holds a MagInfo with id, title and page count, "chapters" a list
		// of ChapterInfo, and "multimedias" the map from paraseMultimediasData, present only when
		// that map is non-empty.
		HashMap<String, Object> parseData = new HashMap<String, Object>();

		// 解析的数据以哈希表的方式返回
		List<ChapterInfo> chapters = null;
		ChapterInfo chapter = null;
		MagInfo maginfo = null;

		XmlPullParser xmlPullParser = Xml.newPullParser();// 创建xml解析器
		xmlPullParser.setInput(inputStream, null);// 设置输入流
		// 获得事件类型
		int eventType = xmlPullParser.getEventType();
		// tagName persists across iterations but is reassigned on every start tag before it is
		// compared.
		String tagName = "";// 当前节点名称
		while (eventType != XmlPullParser.END_DOCUMENT) {

			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				chapters = new ArrayList<ChapterInfo>(); // 初始化books集合
				maginfo = new MagInfo();
				break;
			case XmlPullParser.START_TAG:
				tagName = xmlPullParser.getName();
				// Branch order matters: id, title, numPages and chapter are tested before the
				// chapter-child branch, so an id or title element inside a chapter updates maginfo
				// rather than the chapter.
				if (MagXmlConstants.id.equals(tagName)) {
					maginfo.setId(xmlPullParser.nextText());
				} else if (MagXmlConstants.title.equals(tagName)) {
					maginfo.setTitle(xmlPullParser.nextText());
				} else if (MagXmlConstants.numPages.equals(tagName)) {
					// Integer.parseInt throws NumberFormatException on non-numeric or space-padded
					// text, which ends the whole parse; listMagContext catches it and returns
					// null.
					maginfo.setNumPage(Integer.parseInt(xmlPullParser
							.nextText()));
					// 章节信息解析
				} else if (MagXmlConstants.chapter.equals(tagName)) {
					chapter = new ChapterInfo();
					if (null != maginfo) {
						// The chapter takes whatever id maginfo holds when the chapter starts, so
						// the magazine id element must come before the chapter elements to be
						// copied into them.
						chapter.setMagId(maginfo.getId());// 设置章节所属杂志id
					}
				} else if (null != chapter) {

					if (ChapterConstants.no.equals(tagName)) {
						chapter.setChapterNo(xmlPullParser.nextText());
					} else if (ChapterConstants.name.equals(tagName)) {
						chapter.setChapterName(xmlPullParser.nextText());
					} else if (ChapterConstants.index.equals(tagName)) {
						chapter.setChapterIndex(Integer.parseInt(xmlPullParser
								.nextText()));
					} else if (ChapterConstants.thumbnail.equals(tagName)) {
						chapter.setChapterCoverImgId(xmlPullParser.nextText());
					}

				} else if (MultimediasTag.multimedias.equals(tagName)) {

					// Reached only when no chapter is open. parseAllPageTag consumes everything up
					// to </multimedias> and returns with the parser on that end tag, so the outer
					// loop's next() resumes after the section.
					ArrayList<HashMap<String, Object>> allPages = parseAllPageTag(xmlPullParser);

					if (allPages.size() > 0) {
						YokaLog.i(TAG, allPages.toString());
						try {
							// A failure while flattening is caught here so maginfo and chapters
							// are still returned; a null result, which paraseMultimediasData gives
							// for malformed type 13 data, leaves out the multimedias key.
							HashMap<String, Object> sortData = paraseMultimediasData(allPages);
							if (null != sortData && sortData.size() > 0) {
								parseData.put(MultimediasTag.multimedias,
										sortData);
							}

						} catch (Exception e) {
							YokaLog.e(TAG, "multimedias  parse data has error");
							e.printStackTrace();
						}
					} else {
						YokaLog.e(TAG, "multimedias  parse data null");
					}
				}
				break;
			case XmlPullParser.END_TAG:
				if (MagXmlConstants.chapter.equals(xmlPullParser.getName())) {

					chapters.add(chapter);// 每个chapter结束时存入List集合中
					chapter = null;
				}
				break;
			default:
				break;
			}
			eventType = xmlPullParser.next();
		}
		inputStream.close();
		parseData.put("maginfo", maginfo);
		parseData.put("chapters", chapters);// 章节信息

		return parseData;
	}

	/*解析如下数据
	 * 13 NUMID frame|link|img||frame2|link2|img2#
	 * 14 NUMID point|Name|Number#
	 * 15 NUMID point|title|location#
	 * 2 NUMID point|url|img#
	 * */
	private static HashMap<String, Object> paraseMultimediasData(
			ArrayList<HashMap<String, Object>> mulMedias) {

		// Groups entries from all pages into one string per type code. Each entry is the page
		// NUMID followed directly, with no separator, by the type's fields joined with '|', and
		// ends with '#'. Only codes 13, 14, 15 and 2 are handled; other codes are skipped, and a
		// code with no entries gets no key in the result.
		HashMap<String, Object> multimediasData = new HashMap<String, Object>();

		StringBuffer type13Buffer = new StringBuffer();
		StringBuffer type14Buffer = new StringBuffer();
		StringBuffer type15Buffer = new StringBuffer();
		StringBuffer type2Buffer = new StringBuffer();
		YokaLog.i(TAG, "mulMedias size==" + mulMedias.size());
		for (int i = 0; i < mulMedias.size(); i++) {
			HashMap<String, Object> onePageInfo = mulMedias.get(i);

			// Pages without a type array are skipped; their NUMID never appears in the output.
			if (onePageInfo == null || onePageInfo.size() < 1
					|| onePageInfo.get(Multimedias.array) == null) {
				continue;
			}
			String id = (String) onePageInfo.get(Multimedias.NUMID);
			ArrayList<HashMap<String, Object>> typeArray = (ArrayList<HashMap<String, Object>>) onePageInfo
					.get(Multimedias.array);
			YokaLog.i(TAG, "typeArray===" + typeArray.size());
			for (int j = 0; j < typeArray.size(); j++) { // 一页携带的类型
				HashMap<String, Object> typeDate = typeArray.get(j);
				if (typeDate == null) {
					continue;
				}
				String type = (String) typeDate.get(Multimedias.type);
				if (type != null) {
					type = type.trim();
				}
				if (type.equals("13")) {

					YokaLog.i(TAG, "*********13*********");
					ArrayList<String> linkurlarry = (ArrayList<String>) typeDate
							.get(Multimedias.linkurlarry);
					// point 数据：100_300,209_150
					ArrayList<String> framearry = (ArrayList<String>) typeDate
							.get(Multimedias.framearry);
					ArrayList<String> imgarray = (ArrayList<String>) typeDate
							.get(Multimedias.imgarray);

					// Type 13 needs a NUMID and non-empty frame and link lists of equal length. A
					// mismatch on any page ends the whole call with null, discarding entries
					// already built for every type.
					if (id == null
							|| framearry == null
							|| linkurlarry == null
							|| linkurlarry.size() != framearry.size()
							|| framearry.size() <= 0) {
						YokaLog.e(TAG, "data has error!");
						return null;
					}
					type13Buffer.append(id);
					// Example: NUMID "5", frames [a,b], links [l1,l2], images [i1,i2] give
					// "5a|l1|i1||b|l2|i2#"; "||" separates sub-entries, and when there is no image
					// list each image slot holds the text "null".
					for (int k = 0; k < linkurlarry.size(); k++) {
						String img = null;
						if (imgarray != null) {
							img = imgarray.get(k);
						}
						String oneSubTag = framearry.get(k) + "|"
								+ linkurlarry.get(k) + "|" + img;
						if (k < linkurlarry.size() - 1) {
							oneSubTag += "||";
						}
						type13Buffer.append(oneSubTag);
					}
					type13Buffer.append("#");
				} else if (type.equals("14")) {

					YokaLog.i(TAG, "*********14*********");
					// $NUMID,point,Name,Number
					String point = (String) typeDate.get(Multimedias.point);
					ArrayList<String> NameList = (ArrayList<String>) typeDate
							.get(Multimedias.Name);

					ArrayList<String> NumberList = (ArrayList<String>) typeDate
							.get(Multimedias.Number);

					type14Buffer.append(id);
					type14Buffer.append(point);
					type14Buffer.append("|");
					type14Buffer.append(NameList.get(0));
					type14Buffer.append("|");
					type14Buffer.append(NumberList.get(0));
					type14Buffer.append("#");

				} else if (type.equals("15")) {

					YokaLog.i(TAG, "**********15********");
					// $id,点击位置，标题，定位
					String title = (String) typeDate.get(Multimedias.title);
					String point = (String) typeDate.get(Multimedias.point);

					// Each location value is followed by '&', so NUMID "3", point "p", title "T"
					// and locations [x,y] give "3p|T|x&y&#"; with no location list the field is
					// the text "null".
					String location = null;
					if (typeDate.get(Multimedias.location) != null) {
						ArrayList<String> locationList = (ArrayList<String>) typeDate
								.get(Multimedias.location);
						StringBuffer sb = new StringBuffer();
						for (int k = 0; k < locationList.size(); k++) {
							String loc = locationList.get(k);
							sb.append(loc);
							sb.append("&");
						}
						location = sb.toString();
					}
					type15Buffer.append(id);
					type15Buffer.append(point);
					type15Buffer.append("|");
					type15Buffer.append(title);
					type15Buffer.append("|");
					type15Buffer.append(location);
					type15Buffer.append("#");
				} else if (type.equals("2")) {

					YokaLog.i(TAG, "****type******2********");
					// $NUMID|point|url|img
					String url = (String) typeDate.get(Multimedias.url);
					String point = (String) typeDate.get(Multimedias.point);

					// Only the first preloaded image is kept; with no image list the field is
					// "null", so NUMID "2", point "p", url "u" give "2p|u|null#".
					String img = null;// 应该取第一个图片，后续可以扩展
					if (typeDate.get(Multimedias.imgarray) != null) {
						ArrayList<String> imgarray = (ArrayList<String>) typeDate
								.get(Multimedias.imgarray);
						img = imgarray.get(0);
					}

					type2Buffer.append(id);
					type2Buffer.append(point);
					type2Buffer.append("|");
					type2Buffer.append(url);
					type2Buffer.append("|");
					type2Buffer.append(img);
					type2Buffer.append("#");
				}
			}
		}

		// isNotBlank skips empty buffers, so only codes with at least one entry appear in the map.
		if(StringUtils.isNotBlank(type13Buffer.toString())){
			String str13= type13Buffer.toString();
			multimediasData.put("13",str13);
			YokaLog.i(TAG, "type13=="+str13);  
		}
		if(StringUtils.isNotBlank(type14Buffer.toString())){
			String str14= type14Buffer.toString();
			multimediasData.put("14",str14);
			YokaLog.i(TAG, "type14=="+str14);  
		}
		if(StringUtils.isNotBlank(type15Buffer.toString())){
			String str15= type15Buffer.toString();
			multimediasData.put("15",str15);
			YokaLog.i(TAG, "type15="+str15);  
		}
		if(StringUtils.isNotBlank(type2Buffer.toString())){

			String str2= type2Buffer.toString();
			multimediasData.put("2",str2);
			YokaLog.i(TAG, "type2="+str2);  
		}

		return multimediasData;
	}

	private static ArrayList<HashMap<String, Object>> parseAllPageTag(
			XmlPullParser xmlPullParser) throws XmlPullParserException,
			IOException {
		// Called with the parser on the multimedias start tag. Each key element names a page, and
		// the array after it holds the page's type dicts; parsePageArray consumes that array, so
		// keys inside the dicts never reach this loop. NUMID is the text after the key's last '_',
		// so "page_12" gives "12" and a key without '_' is kept whole. Pages whose array yields no
		// dicts are dropped.
		ArrayList<HashMap<String, Object>> allpages = new ArrayList<HashMap<String, Object>>();

		boolean flag = true;
		while (flag) {
			int eventType = xmlPullParser.getEventType();
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				if (MultimediasTag.key.equals(xmlPullParser.getName())) {
					String key = xmlPullParser.nextText();
					YokaLog.i(TAG, "key==" + key);
					ArrayList<HashMap<String, Object>> pageArray = parsePageArray(xmlPullParser);
					if (null != key && null != pageArray && pageArray.size() > 0) {
						String numId = key.substring(key.lastIndexOf("_") + 1);
						HashMap<String, Object> page = new HashMap<String, Object>();
						page.put(MultimediasTag.NUMID, numId);
						page.put(MultimediasTag.array, pageArray);

						allpages.add(page);
					}
				}
				break;
			case XmlPullParser.END_TAG:
				break;
			default:
				break;
			}

			// 到multimedias结束标签时跳出循环
			if (xmlPullParser.getEventType() == XmlPullParser.END_TAG
					&& MultimediasTag.multimedias.equals(xmlPullParser.getName())) {
				YokaLog.i(TAG, "end all Page medias Tag");
				break;
			}
			// The end check runs before next(), so the caller is left on </multimedias>, which
			// parseMagContent relies on.
			xmlPullParser.next();
		}
		return allpages;
	}

	private static ArrayList<HashMap<String, Object>> parsePageArray(
			XmlPullParser xmlPullParser) throws XmlPullParserException,
			IOException {
		// Starting just after a page key's end tag, skips forward to the next array start tag and
		// hands it to parsePageInfoValue, returning its list with the parser on that array's end
		// tag; events before the array, such as whitespace, are passed over.
		ArrayList<HashMap<String, Object>> onpageInfo = null;
		boolean flag = true;
		while (flag) {
			int eventType = xmlPullParser.getEventType();
			switch (eventType) {

			case XmlPullParser.START_TAG:
				if (MultimediasTag.array.equals(xmlPullParser.getName())) {
					onpageInfo = parsePageInfoValue(xmlPullParser);
					YokaLog.i(TAG, "end multimedias tag");
					return onpageInfo;
				}
				break;
			}

			eventType = xmlPullParser.getEventType();
			xmlPullParser.next();
		}
		return onpageInfo;
	}

	private static ArrayList<HashMap<String, Object>> parsePageInfoValue(
			XmlPullParser xmlPullParser) throws XmlPullParserException,
			IOException {
		// Collects one map per dict inside the page array, dropping empty ones. Arrays nested in a
		// dict are consumed by parseTypeInfo, which stops only at the dict's end tag, so the
		// </array> that ends this loop belongs to the page array itself.
		ArrayList<HashMap<String, Object>> allType = new ArrayList<HashMap<String, Object>>();
		// Moves off the page array's start tag before the loop begins.
		xmlPullParser.next();
		boolean flag = true;
		while (flag) {
			int eventType = xmlPullParser.getEventType();
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				if (MultimediasTag.dict.equals(xmlPullParser.getName())) {
					HashMap<String, Object> oneType = parseTypeInfo(xmlPullParser);
					if (oneType != null && oneType.size() > 0) {
						allType.add(oneType);
					}
				}
			case XmlPullParser.END_TAG:
				break;
			default:
				break;
			}

			if (xmlPullParser.getEventType() == XmlPullParser.END_TAG
					&& MultimediasTag.array.equals(xmlPullParser.getName())) {
				YokaLog.i(TAG, "end one page arry info");
				break;
			}
			// xmlPullParser内部自身切换到下一个子节点
			xmlPullParser.next();

		}

		return allType;

	}

	/**
	 * 获取某种info的键值对
	 */
	private static HashMap<String, Object> parseTypeInfo(
			XmlPullParser xmlPullParser) throws XmlPullParserException,
			IOException {
		// Reads one dict's pairs: each key element's trimmed text becomes the map key and
		// parseValue reads the value element after it. A later duplicate key replaces the earlier
		// value, and keys whose value comes back null are left out. Normally returns with the
		// parser on the dict's end tag.
		HashMap<String, Object> keyValue = new HashMap<String, Object>();

		boolean flag = true;
		String parentTag = "";

		while (flag) {
			int eventType = xmlPullParser.getEventType();
			switch (eventType) {
			case XmlPullParser.START_TAG:
				if (MultimediasTag.key.equals(xmlPullParser.getName())) {
					String key = xmlPullParser.nextText().trim();
					YokaLog.i(TAG, "$$###############key#############" + key);
					Object strs = parseValue(xmlPullParser, parentTag);
					if (strs != null && key != null) {
						YokaLog.i(TAG, "$$###############key#############" + key
								+ "    value===" + strs.toString());
						keyValue.put(key, strs);
					}
				}
				break;
			}

			if (xmlPullParser.getEventType() == XmlPullParser.END_TAG
					&& MultimediasTag.dict.equals(xmlPullParser.getName())) {
				YokaLog.i(TAG, "end  one type info ");
				break;
			}
			// xmlPullParser内部自身切换到下一个子节点
			xmlPullParser.next();
		}
		return keyValue;

	}

	// 解析到dict字典
	private static HashMap<String, Object> parserDir(XmlPullParser xmlPullParser)
			throws XmlPullParserException, IOException {
		// Same pairing as parseTypeInfo, used when a dict appears as a value inside another dict.
		HashMap<String, Object> keyValue = new HashMap<String, Object>();
		boolean flag = true;
		String parentTag = "";

		while (flag) {
			int eventType = xmlPullParser.getEventType();
			switch (eventType) {
			case XmlPullParser.START_TAG:
				if (MultimediasTag.key.equals(xmlPullParser.getName())) {
					String key = xmlPullParser.nextText().trim();
					YokaLog.i(TAG, "!!#############key#############" + key);
					Object strs = parseValue(xmlPullParser, parentTag);
					if (strs != null && key != null) {
						YokaLog.i(TAG,
								"!!###############key#############"
										+ strs.toString());
						keyValue.put(key, strs);
					}
				}
				break;
			}

			if (xmlPullParser.getEventType() == XmlPullParser.END_TAG
					&& MultimediasTag.dict.equals(xmlPullParser.getName())) {
				YokaLog.i(TAG, "end  parserDir info ");
				// Unlike parseTypeInfo, steps past its own </dict> before returning, so the
				// enclosing loop does not take this nested end tag for the end of its own dict.
				xmlPullParser.next();
				break;
			}
			// xmlPullParser内部自身切换到下一个子节点
			xmlPullParser.next();
		}

		return keyValue;
	}

	/**
	 * 获取键值对的值
	 */
	private static Object parseValue(XmlPullParser xmlPullParser,
			String endtag) throws XmlPullParserException, IOException {

		// Scans forward from the key's end tag to the first string, array or dict element and
		// returns a String, an ArrayList of strings, or a nested map. parentTag records which
		// element was opened so the loop stops on that element's end tag, where parseString and
		// parseArray leave the parser; its empty start value keeps the starting </key> from ending
		// the loop.
		boolean flag = true;
		String parentTag = "";
		Object textValue = null;
		while (flag) {
			int eventType = xmlPullParser.getEventType();
			switch (eventType) {
			case XmlPullParser.START_TAG:
				if (MultimediasTag.string.equals(xmlPullParser.getName())) {
					parentTag = xmlPullParser.getName();
					String str = parseString(xmlPullParser);
					if (str != null) {
						textValue = str;
					}
				} else if (MultimediasTag.array.equals(xmlPullParser.getName())) {
					parentTag = xmlPullParser.getName();
					ArrayList<String> array = parseArray(xmlPullParser);
					if (array != null) {
						textValue = array;
					}

				} else if (MultimediasTag.dict.equals(xmlPullParser.getName())) {
					parentTag = xmlPullParser.getName();
					HashMap<String, Object> record = parserDir(xmlPullParser);

					if (record != null && record.size() > 0) {
						YokaLog.w(TAG, " deit value==" + record.toString());
						// A non-empty nested dict returns at once, because parserDir has already
						// moved past its end tag and the end check below could not match it.
						return record;
					}
				}
				break;
			}

			if (xmlPullParser.getEventType() == XmlPullParser.END_TAG
					&& parentTag.equals(xmlPullParser.getName())) {
				parentTag = xmlPullParser.getName();
				YokaLog.i(TAG, " end parseValue  tag==" + parentTag);
				break;
			}
			// xmlPullParser内部自身切换到下一个子节点
			xmlPullParser.next();
		}

		return textValue;
	}

	/**
	 * 数组
	 */

	private static ArrayList<String> parseArray(XmlPullParser xmlPullParser)
			throws XmlPullParserException, IOException {

		// Collects the text of each string child. From each </string>, nextTag skips any
		// whitespace and reaches the following <string> or </array>; it throws on other text.
		boolean flag = true;
		ArrayList<String> array = new ArrayList<String>();

		while (flag) {
			xmlPullParser.nextTag();
			int eventType = xmlPullParser.getEventType();
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				if (MultimediasTag.string.equals(xmlPullParser.getName())) {
					String str = parseString(xmlPullParser);
					if (str != null) {
						array.add(str);
					}
				}
				break;
			}
			// An empty array goes from its start tag straight to </array> on the first nextTag and
			// yields an empty list; after a string the parser sits on </string>, so this check
			// fails and the loop goes on.
			if (xmlPullParser.getEventType() == XmlPullParser.END_TAG
					&& MultimediasTag.array.equals(xmlPullParser.getName())) {
				YokaLog.i(TAG, "end array");
				break;
			}
		}

		return array;
	}

	/**
	 * Expects to be on a <string> start tag that holds one text event or none (an empty string).
	 * It returns with the parser on </string>.
	 */
	private static String parseString(XmlPullParser xmlPullParser)
			throws XmlPullParserException, IOException {

		String string = xmlPullParser.nextText();
		YokaLog.i(TAG, "text=" + string);
		YokaLog.i(TAG, "end string tag");
		return string;
	}

	/*
	 * 获取杂志列表
	 */
	public static List<MagInfo> listMag(Context context, String customerId) {
		// Returns null when the network is unavailable, the request throws, the response is blank,
		// or parsing fails; failures are only printed. The text is turned back into bytes with the
		// platform default charset before parsing.
		List<MagInfo> list = null;

		boolean isAvailiable = NetworkUtil.isAvailable(context);
		if (isAvailiable) {
			String xml = null;
			try {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("customerId", customerId);

				xml = Network.getInstance().requestByPostMethod(context,
						params, null,
						InterfaceType.ACHIEVE_MAGAZINE_COVER);
				YokaLog.d(TAG, "杂志列表------>" + xml);

			} catch (Exception e1) {
				e1.printStackTrace();
			}
			if (StringUtils.isNotBlank(xml)) {
				InputStream is = null;
				try {
					is = new ByteArrayInputStream(xml.getBytes());
					list = parseMag(is);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
		return list;
	}

	/**
	 * 解析一个group的maglist
	 */
	private static List<MagInfo> parseOneGroupMaglist(XmlPullParser parser)
			throws Exception {
		// Called with the parser on a maglist start tag; reads its mag elements into MagInfo
		// objects as parseMag does, including the id taken after the last "afid=" in content.
		// Returns with the parser on </maglist> so the caller's next() continues after it. Fields
		// outside a mag are ignored by the null checks.
		boolean flag = true;
		ArrayList<MagInfo> magLists = new ArrayList<MagInfo>();
		MagInfo magObject = null;

		while (flag) {
			// 获得事件类型 和name
			int eventType = parser.getEventType();
			// The name is taken before the switch, so the end-tag branch compares the same event's
			// name.
			String nodeName = parser.getName();
			switch (eventType) {
			case XmlPullParser.START_TAG:
				if (MagXmlConstants.mag.equals(nodeName)) {// mag节点则初始化magObject对象
					magObject = new MagInfo();
				} else if (MagXmlConstants.id.equals(nodeName)) {

				} else if (MagXmlConstants.title.equals(nodeName)) {
					if (magObject != null) {
						magObject.setTitle(parser.nextText());
					}
				} else if (MagXmlConstants.category.equals(nodeName)) {
					if (magObject != null) {
						magObject.setCategory(parser.nextText());
					}
				} else if (MagXmlConstants.cover.equals(nodeName)) {
					if (magObject != null) {
						String cover = parser.nextText();
						if (cover != null) {
							cover = cover.trim();
						}
						magObject.setCover(cover);// app可以设置为logo
						magObject.setCoverImId("cover_snapshot");
					}
				} else if (MagXmlConstants.magVersion.equals(nodeName)) {
					if (magObject != null) {
						magObject.setMagVersion(parser.nextText());
					}
				} else if (MagXmlConstants.content.equals(nodeName)) {
					if (magObject != null) {
						String content = parser.nextText();
						if (content != null) {
							content = content.trim();
						}

						// id取content中最后一个"afid="之后的部分
						String afid = "afid=";
						int index = content.lastIndexOf(afid);
						String id = content
								.substring(afid.length() + index);
						magObject.setContent(content);
						magObject.setId(id);
					}
				}
				break;
			case XmlPullParser.END_TAG:
				if (MagXmlConstants.mag.equals(nodeName) && magObject != null) {
					magLists.add(magObject);// 每个mag结束时存入List集合中
					magObject = null;
				}
				break;
			default:
				break;
			}

			if (parser.getEventType() == XmlPullParser.END_TAG
					&& AllMaglist.maglist.equals(parser.getName())) {
				break;
			}
			parser.next();
		}

		return magLists;
	}

	/**
	 * 多分组
	 * 
	 * @param inputStream
	 *            xml输入流
	 * @return 每个group的信息
	 */
	private static List<GroupInfo> parseAllGroupsInfo(InputStream inputStream)
			throws Exception {

		// The loop ends at </allMaglist>, or at the end of a document without that end tag.
		XmlPullParser xmlPullParser = Xml.newPullParser();// 创建xml解析器
		xmlPullParser.setInput(inputStream, null);// 设置输入流
		boolean flag = true;
		// Builds one GroupInfo per groupInfo element with its customerId and the magazines of its
		// maglist; customerId tags outside a groupInfo are ignored. A maglist outside a groupInfo
		// is still parsed, which keeps the parser in step, but its result is discarded.
		List<GroupInfo> magLists = new ArrayList<GroupInfo>();
		GroupInfo groupObject = null;
		String groupInfo = AllMaglist.groupInfo; // 每个group的标志
		while (flag) {

			Log.i(TAG, "name==" + xmlPullParser.getName());
			// 获得事件类型 和name
			int eventType = xmlPullParser.getEventType();
			String nodeName = xmlPullParser.getName();
			switch (eventType) {
			case XmlPullParser.START_TAG:

				if (groupInfo.equals(nodeName)) {// groupInfo节点则初始化groupObject对象
					groupObject = new GroupInfo();
				} else if (AllMaglist.customerId.equals(nodeName)) {
					if (groupObject != null)
						groupObject.setCustomerId(xmlPullParser.nextText());
				} else if (AllMaglist.maglist.equals(nodeName)) {
					List<MagInfo> maglist = parseOneGroupMaglist(xmlPullParser);// 解析每个group
					if (maglist != null && groupObject != null) {
						groupObject.setMaglist(maglist);// 设置每个group的属性
					}
				}
				break;
			case XmlPullParser.END_TAG:
				if (groupInfo.equals(xmlPullParser.getName())) {
					magLists.add(groupObject);// 每个groupInfo结束时存入List集合中
					groupObject = null;
				}
				break;
			default:
				break;
			}
			// && binds tighter than ||, so this reads as (end tag named allMaglist) or end of
			// document.
			if (xmlPullParser.getEventType() == XmlPullParser.END_TAG
					&& AllMaglist.allMaglist.equals(xmlPullParser.getName())
					|| xmlPullParser.getEventType() == XmlPullParser.END_DOCUMENT) {
				break;
			}
			xmlPullParser.next();
		}

		return magLists;
	}

	private static List<MagazineGroup> parseAllGroupslist(InputStream inputStream)
			throws Exception {
		// One MagazineGroup per group element, with name, customerId and trimmed iconUrl and
		// magUrl; tags outside a group are skipped. The list is created on START_DOCUMENT, so a
		// response with no groups gives an empty list. Closes the stream when done.
		List<MagazineGroup> magLists = null;// 输入流转换成List
		MagazineGroup magObject = null;// 分组的对象

		XmlPullParser xmlPullParser = Xml.newPullParser();// 创建xml解析器

		xmlPullParser.setInput(inputStream, null);// 设置输入流

		// 获得事件类型
		int eventType = xmlPullParser.getEventType();

		while (eventType != XmlPullParser.END_DOCUMENT) {
			String nodeName = "";// 当前节点名称
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				magLists = new ArrayList<MagazineGroup>(); // 初始化books集合
				break;
			case XmlPullParser.START_TAG:
				nodeName = xmlPullParser.getName();
				if (MaglistGroups.group.equals(nodeName)) {// group节点则初始化magObject对象
					magObject = new MagazineGroup();
				} else if (magObject != null) {
					if (MaglistGroups.name.equals(nodeName)) {
						magObject.setName(xmlPullParser.nextText());
					} else if (MaglistGroups.iconUrl.equals(nodeName)) {
						String iconUrl = xmlPullParser.nextText();
						if (iconUrl != null) {
							iconUrl = iconUrl.trim();
						}
						magObject.setIconUrl(iconUrl);

					} else if (MaglistGroups.customerId.equals(nodeName)) {
						magObject.setCustomerId(xmlPullParser.nextText());
					} else if (MaglistGroups.magUrl.equals(nodeName)) {
						String magUrl = xmlPullParser.nextText();
						if (magUrl != null) {
							magUrl = magUrl.trim();
						}
						magObject.setMagUrl(magUrl);
					}

				}

				break;
			case XmlPullParser.END_TAG:
				if (MaglistGroups.group.equals(xmlPullParser.getName())
						&& magObject != null) {
					magLists.add(magObject);// 每个group结束时存入List集合中
					magObject = null;
				}
				break;
			default:
				break;
			}
			eventType = xmlPullParser.next();
		}
		inputStream.close();
		return magLists;
	}

	/*
	 * 返回值：组名 组图标 组标识符 url地址 第一个allpage 第二个allInfo
	 */
	public static HashMap<String, Object> listAllGroupMaglist(Context context,
			String url) {
		// Returns a map with "listMagazineGroup" and "listGroupInfo" parsed from one
		// GET_ALL_MAG_LIST response. Both keys are put only after both parses succeed, so no
		// network, a failed request, a blank response or a parse error leaves the map empty rather
		// than null.
		HashMap<String, Object> dataInfo = new HashMap<String, Object>();

		boolean isAvailiable = NetworkUtil.isAvailable(context);
		if (isAvailiable) {
			String xml = null;
			try {
				xml = Network.getInstance().requestByPostMethod(context, null,
						null, InterfaceType.GET_ALL_MAG_LIST);
				YokaLog.d(TAG, "杂志列表------>" + xml);

			} catch (Exception e1) {
				e1.printStackTrace();
			}
			if (StringUtils.isNotBlank(xml)) {
				InputStream is = null;
				try {// 获取所有列表信息
					is = new ByteArrayInputStream(xml.getBytes());
					List<MagazineGroup> listMagazineGroup = parseAllGroupslist(is);
					is = new ByteArrayInputStream(xml.getBytes());
					List<GroupInfo> listGroupInfo = parseAllGroupsInfo(is);
					dataInfo.put("listMagazineGroup", listMagazineGroup);
					dataInfo.put("listGroupInfo", listGroupInfo);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
		return dataInfo;
	}

	/**
	 * Assets文件转字串显示
	 * 
	 * @param context
	 *            上下文
	 * @param fileName
	 *            文件名
	 * @return 字符字符串
	 */
	private static String getFromAssets(Context context, String fileName) {
		// Reads the asset into a buffer sized by available(), in a single read call, and decodes
		// it as UTF-8; any failure is printed and leaves the result as "".
		String result = "";
		try {
			InputStream in = context.getResources().getAssets().open(fileName);

			// 获取文件的字节数
			int lenght = in.available();
			// 创建byte数组
			byte[] buffer = new byte[lenght];
			// 将文件中的数据读到byte数组中
			in.read(buffer);
			result = EncodingUtils.getString(buffer, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	private static InputStream getInputStreamFromAssets(Context context,
			String fileName) {
		// Returns the opened asset stream, or null if opening fails; closing it is left to the
		// caller.
		InputStream in = null;
		try {
			in = context.getResources().getAssets().open(fileName);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return in;
	}

	/**
	 * 杂志内容
	 */
	public static HashMap<String, Object> listMagContext(Context context,
			String url, String customerId) {
		// Posts customerId to the given url as an ACHIEVE_MAGAZINE_CONTENT request and returns
		// parseMagContent's map; null when the network is unavailable, the request throws, the
		// response is blank, or parsing throws.
		HashMap<String, Object> parseData = null;

		boolean isAvailiable = NetworkUtil.isAvailable(context);
		if (isAvailiable) {

			try {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("customerId", customerId);

				String xml = Network.getInstance().requestByPostMethod(context,
						params, url, InterfaceType.ACHIEVE_MAGAZINE_CONTENT);
				YokaLog.i(TAG, "杂志内容------>" + xml);

				if (StringUtils.isNotBlank(xml)) {
					InputStream is = null;
					try {
						is = new ByteArrayInputStream(xml.getBytes());
						parseData = parseMagContent(is);
					} catch (XmlPullParserException e) {
						YokaLog.e(TAG, " parseMagContent has  XmlPullParserException!");
						e.printStackTrace();
					} catch (IOException e) {
						YokaLog.e(TAG, " parseMagContent has  XmlPullParserException!");
						e.printStackTrace();
					} catch (Exception e) {
						YokaLog.e(TAG, " parseMagContent has  Exception!");
						e.printStackTrace();
					}
				} else {
					YokaLog.e(TAG, "杂志内容请求的内容xml is  null");
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}

		}
		return parseData;
	}

	/**
	 * 模拟器封装获取网络页面内容方法
	 * 
	 * @param logourl
	 *            请求路径
	 * @param encoding
	 *            网页编码
	 * @return 页面内容，响应码不是200时为null
	 * @throws Exception
	 */
	public static String getXmlContent(String logourl, String encoding)
			throws Exception {
		URL url = new URL(logourl);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("GET");
		// Connect timeout is 6 * 1000 = 6000 ms; no read timeout is set here.
		conn.setConnectTimeout(6 * 1000);

		// Any status other than 200, including other 2xx codes, returns null; the body is decoded
		// with the caller's encoding name, and an unknown name throws
		// UnsupportedEncodingException.
		if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
			InputStream inputStream = conn.getInputStream();
			byte[] data = readStream(inputStream);
			return new String(data, encoding);
		} else {
			return null;
		}

	}

	/**
	 * 模拟器封装 在路径为网页类型时 输入流转换为字节集
	 * 
	 * @param inputStream
	 *            输入流
	 * @return 字节集
	 * @throws Exception
	 */
	public static byte[] readStream(InputStream inputStream) throws Exception {
		// Copies the stream in 4096-byte chunks until read returns -1, then closes the input;
		// closing a ByteArrayOutputStream has no effect, so toByteArray still works afterwards.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[1024 * 4];
		int len = -1;
		while ((len = inputStream.read(b)) > -1) {
			out.write(b, 0, len);
		}
		inputStream.close();
		out.close();
		return out.toByteArray();
	}

}
