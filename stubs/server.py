#!/usr/bin/env python3
"""Stand-in for the panorama-project server that the app signs in to (the real one can't be had here).

It answers the calls the app makes, as {"code":100,"msg":...,"data":...}, from what it is sent and
from what it holds: users, projects, lists and tags come from server-data.json beside it, and
whatever the app changes (sign-ins, uploads, new projects, scenes, deletions) is kept while it runs.
Usage: python3 stubs/server.py [port]   (default 8090, on 127.0.0.1)
"""
import json, os, re, secrets, struct, sys, threading, time, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = json.load(open(os.path.join(HERE, 'server-data.json'), encoding='utf-8'))
USERS = {u['username']: u for u in DATA['users']}
TOKENS, FILES, TEMPS, PROJECTS = {}, {}, {}, {}
LOCK = threading.Lock()


def png(width, height, rgb):
    """A solid-colour PNG: the users' avatars and the covers of the seeded projects."""
    raw = b''.join(b'\0' + bytes(rgb) * width for _ in range(height))
    chunk = lambda kind, body: struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


FILES['avatar.png'] = png(64, 64, (230, 120, 40))
FILES['cover.png'] = png(200, 100, (40, 120, 200))


def new_project(owner, fields, icon='cover.png'):
    pano_id = max(PROJECTS, default=100) + 1
    PROJECTS[pano_id] = dict(pano_id=pano_id, owner=owner, icon_src=icon, tag_id=fields.get('tag_id'),
                             logo='', mull_logo='', addtime=time.strftime('%Y-%m-%dT%H:%M:%S'), seecount=0,
                             pano_name=fields['pano_name'], pano_dec='', logolink='',
                             pro=fields.get('pro', ''), city=fields.get('city', ''), area=fields.get('area', ''),
                             trade=fields.get('trade', ''), scenes=[])
    return pano_id


for p in DATA['projects']:
    new_project(p['owner'], p)


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def reply(self, body, status=200, kind='application/json; charset=utf-8'):
        if not isinstance(body, bytes):
            body = json.dumps(body, ensure_ascii=False, separators=(',', ':')).encode()
        self.send_response(status)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        if self.command != 'HEAD':
            self.wfile.write(body)

    def ok(self, data=None, msg='ok'):
        self.reply({'code': 100, 'msg': msg, 'data': data})

    def fail(self, code, msg, status=200):
        self.reply({'code': code, 'msg': msg, 'data': None}, status)

    def url(self, name):
        return 'http://%s/files/%s' % (self.headers.get('Host'), name)

    def project_json(self, p):
        out = {k: v for k, v in p.items() if k != 'owner'}
        out['full_icon_src'] = self.url(p['icon_src'])
        out['panoview_url'] = 'http://%s/view/%d' % (self.headers.get('Host'), p['pano_id'])
        return out

    def route(self):
        parts = urlsplit(self.path)
        self.query = {k: v[0] for k, v in parse_qs(parts.query).items()}
        length = int(self.headers.get('Content-Length') or 0)
        self.body = self.rfile.read(length) if length else b''
        path = parts.path.strip('/')
        user = TOKENS.get(self.query.get('token'))
        with LOCK:
            if self.command == 'GET' and path == '':
                return self.reply(b'online', kind='text/plain')
            if self.command == 'GET' and path.startswith('files/') and path[6:] in FILES:
                name = path[6:]
                return self.reply(FILES[name], kind='image/png' if name.endswith('.png') else 'image/jpeg')
            if self.command == 'POST' and path == 'api/user/apps/login':
                return self.login()
            if user is None:
                return self.fail(401, 'token 无效', 401)
            for method, pattern, action in ROUTES:
                m = re.fullmatch(pattern, path)
                if m and method == self.command:
                    return action(self, user, *m.groups())
            self.fail(404, 'no such call', 404)

    do_GET = do_POST = do_DELETE = route

    def form(self):
        return {k: v[0] for k, v in parse_qs(self.body.decode()).items()}

    def login(self):
        f = self.form()
        u = USERS.get(f.get('username'))
        if u is None or u['password'] != f.get('password'):
            return self.fail(101, '账号或密码错误')
        token = secrets.token_hex(16)
        TOKENS[token] = u['username']
        self.ok({'access_token': token, 'nickname': u['nickname'], 'avatar': self.url('avatar.png')}, '登录成功')

    def list_projects(self, user, page, size):
        mine = [self.project_json(p) for p in PROJECTS.values() if p['owner'] == user]
        start = (int(page) - 1) * int(size)
        self.ok({'list': mine[start:start + int(size)], 'count': len(mine)})

    def delete_project(self, user, pano_id):
        p = PROJECTS.get(int(pano_id))
        if p is None or p['owner'] != user:
            return self.fail(102, '项目不存在')
        del PROJECTS[int(pano_id)]
        self.ok(None, '删除成功')

    def upload(self, user):
        boundary = re.search(r'boundary=(.+)', self.headers.get('Content-Type', ''))
        for part in self.body.split(b'--' + boundary.group(1).strip('"').encode()) if boundary else []:
            head, _, content = part.partition(b'\r\n\r\n')
            if b'filename=' in head:
                name = '%s.jpg' % secrets.token_hex(8)
                FILES[name] = content[:-2] if content.endswith(b'\r\n') else content
                return self.ok([{'url': 'files/' + name, 'fullurl': self.url(name),
                                 'thumburl': 'files/' + name, 'fullthumburl': self.url(name)}])
        self.fail(103, '没有收到文件', 400)

    def photos(self):
        try:
            items = json.loads(self.body.decode())
        except ValueError:
            return None
        return items if isinstance(items, list) and all('pic_url' in i for i in items) else None

    def add_temps(self, user):
        items = self.photos()
        if items is None:
            return self.fail(104, '照片数据格式错误')
        TEMPS.setdefault(user, []).extend(items)
        self.ok(None, '照片添加完成')

    def release(self, user):
        f = self.form()
        if not f.get('pano_name'):
            return self.fail(105, '项目名不能为空')
        temps = TEMPS.pop(user, [])
        icon = temps[0]['thumb_image_url'].split('/')[-1] if temps else 'cover.png'
        pano_id = new_project(user, f, icon)
        PROJECTS[pano_id]['scenes'] = [{'scene_name': t.get('title', ''), 'pic_url': t['pic_url']} for t in temps]
        self.ok(pano_id, '发布成功')

    def add_scenes(self, user, pano_id):
        p = PROJECTS.get(int(pano_id))
        items = self.photos()
        if p is None or p['owner'] != user:
            return self.fail(102, '项目不存在')
        if items is None:
            return self.fail(104, '照片数据格式错误')
        p['scenes'].extend({'scene_name': i.get('scene_name', ''), 'pic_url': i['pic_url']} for i in items)
        self.ok(None, '场景添加完成')

    def tags(self, user):
        system = [dict(t, parentvalue=None, parenttext=None, childtags=None) for t in DATA['systemtag']]
        custom = [dict(t, user_id=0) for t in DATA['customizetag'].get(user, [])]
        self.ok({'systemtag': system, 'customizetag': custom})

    def log_message(self, fmt, *args):
        sys.stderr.write('server: %s\n' % (fmt % args))


ROUTES = [
    ('GET', r'api/user/panos/(\d+)/(\d+)', Handler.list_projects),
    ('DELETE', r'api/user/panos/(\d+)', Handler.delete_project),
    ('POST', r'api/user/panos', Handler.release),
    ('POST', r'api/common/file/user/image/upload', Handler.upload),
    ('POST', r'api/user/batchuploadpanotemps', Handler.add_temps),
    ('POST', r'api/editor/batchuploadscenes/(\d+)', Handler.add_scenes),
    ('GET', r'api/user/panocates', lambda h, u: h.ok(DATA['panocates'])),
    ('GET', r'api/user/hottags/0', lambda h, u: h.ok(DATA['hottags'])),
    ('GET', r'api/user/tags', Handler.tags),
]

if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8090
    ThreadingHTTPServer(('127.0.0.1', port), Handler).serve_forever()
