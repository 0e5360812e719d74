#!/usr/bin/env python3
"""Stand-in for the SDK's pay server, a billing service that is not rebuilt here.
It serves the paths that UgameUtil builds and computes each answer from the posted form.
It never marks an order paid.  Usage: python3 stubs/pay_server.py PORT"""
import json
import sys
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

GOODS = {"gold60": ("60金币", 600), "gold300": ("300金币", 3000)}  # Sku: name, price in fen
REAL_NAMES = {"p1001": (True, 25), "p1002": (False, 15)}  # userId: adult, age


def yuan(fen):
    return "%d.%02d" % divmod(fen, 100)


class PayServer(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode()
        form = {k: v[0] for k, v in parse_qs(body, keep_blank_values=True).items()}
        sku, user = form.get("Sku"), form.get("userId", "")
        if self.path == "/pay/discount":
            if sku not in GOODS:
                return self.answer({"Msg": "unknown Sku"})
            name, fen = GOODS[sku]
            percent = 90 if fen >= 3000 else 100  # the one rule: 10% off from 30.00 up
            pay = fen * percent // 100
            self.answer({"goodsName": name, "amount": yuan(fen), "percent": str(percent),
                         "money": yuan(pay), "diff": yuan(fen - pay)})
        elif self.path in ("/pay/wechat", "/pay/alipay"):
            if sku not in GOODS:
                self.answer({"Status": "3", "Msg": "商品不存在"})
            elif user not in REAL_NAMES:
                self.answer({"Status": "2", "Msg": "请先完成实名认证"})
            else:
                order = uuid.uuid4().hex[:16]
                self.answer({"Status": "1", "orderId": order,
                             "URL": "http://%s/page?orderId=%s" % (self.headers["Host"], order)})
        elif self.path == "/user/realname":
            if user in REAL_NAMES:
                adult, age = REAL_NAMES[user]
                self.answer({"adult": adult, "age": age})
            else:
                self.answer({"Msg": "no real-name record"})
        else:
            self.send_error(404)

    def do_GET(self):
        if not self.path.startswith("/page?"):
            return self.send_error(404)
        order = parse_qs(self.path[6:]).get("orderId", ["?"])[0]
        self.send(("<p>订单 %s 未支付</p>" % order).encode(), "text/html; charset=utf-8")

    def answer(self, data):
        self.send(json.dumps(data, ensure_ascii=False).encode(), "application/json; charset=utf-8")

    def send(self, data, content_type):
        self.send_response(200)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


ThreadingHTTPServer(("localhost", int(sys.argv[1])), PayServer).serve_forever()
